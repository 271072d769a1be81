/*
 * Validates player-written text for three fields: persona lines, name prefixes and currency names.
 * Each gate returns null when the text is accepted, or a short reason code. Every gate first
 * cleans the text through ChatText.clean, then runs its checks in a fixed order and returns the
 * code of the first failure, so the order decides which reason a user sees. The shared checks
 * cover form, a code-point length cap, ChatText.check, links, contact details and platform names.
 * The prefix gate also checks look-alike staff words and a denied list given by the caller.
 */
package gg.melnonix.mobile.cloud.plus;

import gg.melnonix.mobile.social.ChatText;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks for player-written free text.
 */
public final class PlusText {

    public static final int STATUS_MAX = 80;
    public static final int INTRO_MAX = 60;
    public static final int TAG_MAX = 16;
    public static final int CURRENCY_MAX = 16;

    /** Punctuation allowed in a prefix besides digits and Latin letters. */
    private static final String TAG_MARKS = " []()+-_.!?*#|~^=:'";

    /** The [afk+] marker, with any spacing. */
    private static final Pattern MARKER = Pattern.compile("\\[\\s*afk\\s*\\+\\s*\\]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Form fails on a leading / \ & or §, on any §, on & followed by a hex digit or by one of k–o
     * or r in either case, and on a %word% variable.
     */
    private static final Pattern COMMAND_START = Pattern.compile("^[/\\\\&§]");
    private static final Pattern COLOUR_CODE =
            Pattern.compile("(?:§|&[0-9a-fk-or])", Pattern.CASE_INSENSITIVE);
    private static final Pattern VARIABLE = Pattern.compile("%[\\p{L}\\p{N}_]+%");

    private PlusText() {}

    private static String clean(String label) { return ChatText.clean(label != null ? label : ""); }

    private static int codePointCount(String text) { return text.codePointCount(0, text.length()); }

    private static boolean formProblem(String text) {
        return text.indexOf('\n') >= 0 || COMMAND_START.matcher(text).find()
                || COLOUR_CODE.matcher(text).find() || VARIABLE.matcher(text).find();
    }

    /**
     * Returns true once any code point is neither whitespace nor a Unicode space character, so
     * text made only of no-break spaces shows nothing.
     */
    private static boolean showsSomething(String text) {
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp)) return true;
        }
        return false;
    }

    private static String chatRejection(String text) {
        switch (ChatText.check(text)) {
            case LINK:  return "link";
            case PHONE: return "phone";
            case WORDS: return "words";
            default:    return null;
        }
    }

    //  links

    /** Link check with the word projects rewritten to projectz first. */
    public static boolean anyLink(String text) {
        return ChatText.looksLikeLink(ChatText.checkForm(text).replace("projects", "projectz"));
    }

    //  contacts

    public static String contactProblem(String text) {
        String form = ChatText.checkForm(text);
        if (EMAIL.matcher(form).find()) return "email";
        if (hasIban(form)) return "iban";
        if (hasTckn(form)) return "tckn";
        if (hasCard(form)) return "card";
        return null;
    }

    /**
     * One name character before @ and two or more letters, digits or hyphens after it are enough;
     * no dot is needed.
     */
    private static final Pattern EMAIL = Pattern.compile("[\\p{L}\\p{N}._%+-]@[\\p{L}\\p{N}-]{2,}");
    /**
     * Mod-97 check: the first four characters move to the end and letters map A=10 through Z=35.
     * Each value's decimal digits are appended to the running remainder before reducing, which
     * keeps the parsed number small. A remainder of 1 passes.
     */
    private static boolean ibanValid(String iban) {
        String s = (iban.substring(4) + iban.substring(0, 4)).toUpperCase(Locale.ROOT);
        long rest = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int value = ch >= '0' && ch <= '9' ? ch - '0' : ch - 'A' + 10;
            rest = Long.parseLong(rest + Integer.toString(value)) % 97;
        }
        return rest == 1;
    }

    private static final Pattern IBAN_START = Pattern.compile("[a-z]{2}\\d{2}");
    private static boolean hasIban(String text) {
        Matcher m = IBAN_START.matcher(text);
        // A start preceded by an ASCII letter or digit is skipped, so the number must begin a
        // word. Up to 60 characters are read, keeping a-z and 0-9 and stepping over single spaces
        // between them, so spaced blocks join into one run. Every prefix of the run's first 34
        // kept characters with length 15 or more is then tried, so trailing text does not hide a
        // valid number.
        while (m.find()) {
            if (m.start() > 0) {
                char before = text.charAt(m.start() - 1);
                if (Character.isLetterOrDigit(before) && before < 0x80) continue;
            }
            StringBuilder run = new StringBuilder();
            for (int i = m.start(), scanned = 0; i < text.length() && scanned < 60; i++, scanned++) {
                char g = text.charAt(i);
                if (g >= 'a' && g <= 'z' || g >= '0' && g <= '9') {
                    run.append(g);
                } else if (g == ' ' && i + 1 < text.length()
                        && isAsciiAlnum(text.charAt(i + 1))) {
                    // grouped words continue, gaps between them end it
                } else {
                    break;
                }
            }
            String tail = run.length() > 34 ? run.substring(0, 34) : run.toString();
            for (int end = 15; end <= tail.length(); end++) {
                if (ibanValid(tail.substring(0, end))) return true;
            }
        }
        return false;
    }

    private static boolean isAsciiAlnum(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9';
    }

    private static final Pattern ELEVEN = Pattern.compile("\\d{11}");
    /**
     * Each run of exactly eleven digits, with non-digits around it and a non-zero first digit, is
     * tested. It passes when digit 10 equals seven times the sum of digits 1, 3, 5, 7 and 9 minus
     * the sum of digits 2, 4, 6 and 8, mod 10, and digit 11 equals the sum of the first ten digits
     * mod 10.
     */
    private static boolean hasTckn(String text) {
        Matcher m = ELEVEN.matcher(text);
        while (m.find()) {
            if (m.start() > 0 && Character.isDigit(text.charAt(m.start() - 1))) continue;
            if (m.end() < text.length() && Character.isDigit(text.charAt(m.end()))) continue;
            String digits = m.group();
            int[] d = new int[11];
            for (int i = 0; i < 11; i++) d[i] = digits.charAt(i) - '0';
            if (d[0] == 0) continue;
            int oddSum = d[0] + d[2] + d[4] + d[6] + d[8];
            int evenSum = d[1] + d[3] + d[5] + d[7];
            // Java's % can give a negative result, so 10 is added and the value reduced again:
            // sums 1 and 9 give 7 − 9 = −2, which becomes 8.
            int ten = (((oddSum * 7 - evenSum) % 10) + 10) % 10;
            int first = 0;
            for (int i = 0; i < 10; i++) first += d[i];
            if (d[9] == ten && d[10] == first % 10) return true;
        }
        return false;
    }

    private static final Pattern CARD = Pattern.compile("\\d(?:[ -]?\\d){12,18}");
    /**
     * Takes 13 to 19 digits with at most one space or dash between neighbours, not touching
     * another digit. The run passes when its Luhn sum is a multiple of 10; that sum doubles every
     * second digit from the right and subtracts 9 from any result above 9, so 8 becomes 7.
     */
    private static boolean hasCard(String text) {
        Matcher m = CARD.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            int start = m.start(), end = m.end();
            // Resuming one past the start, rather than past the end, also tests runs that begin
            // after a separator inside a failed match.
            from = start + 1;
            if (start > 0 && Character.isDigit(text.charAt(start - 1))) continue;
            if (end < text.length() && Character.isDigit(text.charAt(end))) continue;
            String digits = m.group().replace(" ", "").replace("-", "");
            int sum = 0;
            for (int i = 0; i < digits.length(); i++) {
                int d = digits.charAt(digits.length() - 1 - i) - '0';
                if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
                sum += d;
            }
            if (sum % 10 == 0) return true;
        }
        return false;
    }

    /**
     * Maps ı, ç, ş, ğ, ü and ö to i, c, s, g, u and o, so those letters do not split a word in
     * platformProblem.
     */
    private static String fold(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case 'ı': out.append('i'); break;
                case 'ç': out.append('c'); break;
                case 'ş': out.append('s'); break;
                case 'ğ': out.append('g'); break;
                case 'ü': out.append('u'); break;
                case 'ö': out.append('o'); break;
                default:  out.append(ch);
            }
        }
        return out.toString();
    }

    public static final List<String> PLATFORM_WORDS = Arrays.asList(
            "discord", "dc", "instagram", "insta", "snapchat", "snap",
            "telegram", "whatsapp", "watsap", "wp", "tiktok", "twitch",
            "youtube", "steam", "papara", "ininal", "skype", "facebook",
            "messenger", "kik");

    public static String platformProblem(String text) {
        String[] words = fold(ChatText.checkForm(text)).split("[^a-z0-9]+");
        for (String w : words) {
            if (w.isEmpty()) continue;
            for (String p : PLATFORM_WORDS) {
                // Names of five or more letters match as a word prefix, so "instagram123" hits.
                // Shorter names must be the whole word, so "wp" hits but "wpx" does not.
                boolean hit = p.length() >= 5 ? w.startsWith(p) : w.equals(p);
                if (hit) return "platform";
            }
        }
        return null;
    }

    //  the capability gate

    public static String checkPersona(String field, String label) {
        String p = clean(label);
        // An empty cleaned label is accepted here, unlike in the prefix and currency gates.
        if (p.isEmpty()) return null;
        if (formProblem(p) || !showsSomething(p)) return "form";
        int cap = "status".equals(field) ? STATUS_MAX : INTRO_MAX;
        if (codePointCount(p) > cap) return "length";
        // NFKC folds compatibility forms such as full-width brackets and letters, so the marker is
        // caught in those forms too.
        if (MARKER.matcher(Normalizer.normalize(p, Normalizer.Form.NFKC)).find()) return "marker";
        String why = chatRejection(p);
        if (why != null) return why;
        if (anyLink(p)) return "link";
        String contact = contactProblem(p);
        if (contact != null) return contact;
        return platformProblem(p);
    }

    //  the prefix gate

    private static boolean latinLetter(int cp) {
        // Latin here means letters below U+0250 plus the Latin Extended Additional, Extended-C and
        // Extended-D blocks; Greek, Cyrillic and other scripts fail.
        if (!Character.isLetter(cp)) return false;
        return cp < 0x0250
                || cp >= 0x1E00 && cp <= 0x1EFF
                || cp >= 0x2C60 && cp <= 0x2C7F
                || cp >= 0xA720 && cp <= 0xA7FF;
    }

    private static boolean tagChars(String p) {
        for (int i = 0; i < p.length();) {
            int cp = p.codePointAt(i);
            i += Character.charCount(cp);
            boolean ok = cp >= '0' && cp <= '9' || TAG_MARKS.indexOf(cp) >= 0 || latinLetter(cp);
            if (!ok) return false;
        }
        return true;
    }

    public static final List<String> STAFF_WORDS = Arrays.asList(
            "yetkili", "admin", "moderator", "sistem", "system", "server",
            "sunucu", "konsol", "console", "staff", "kurucu", "founder",
            "owner", "destek", "support", "rehber", "helper", "duyuru",
            "bilgi", "info", "projects", "operator",
            "yonetic", "yonetim", "guvenlik", "security", "resmi",
            "official", "gelistirici", "developer");

    public static final List<String> STAFF_SHORT = Arrays.asList("mod", "adm", "op", "gm", "sys", "dev");

    /**
     * Maps look-alikes back to letters: ı, !, | and 1 become i, 0 becomes o, 3 e, 4 a, 5 s and 7
     * t, so in this step "4dm1n" becomes "admin".
     */
    private static String staffForm(String text) {
        StringBuilder out = new StringBuilder();
        String folded = ChatText.checkForm(text);
        for (int i = 0; i < folded.length(); i++) {
            char g = folded.charAt(i);
            if (g == 'ı') g = 'i';
            switch (g) {
                case '!': g = 'i'; break;
                case '|': g = 'i'; break;
                case '0': g = 'o'; break;
                case '1': g = 'i'; break;
                case '3': g = 'e'; break;
                case '4': g = 'a'; break;
                case '5': g = 's'; break;
                case '7': g = 't'; break;
            }
            out.append(g);
        }
        return out.toString();
    }

    private static boolean staffProblem(String p) {
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // A space is inserted before each uppercase letter that follows a lowercase one, so a
            // camel-case joint counts as a word break.
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(p.charAt(i - 1)))
                spaced.append(' ');
            spaced.append(c);
        }
        String folded = staffForm(spaced.toString());
        // Short staff words count only as whole words, so "mod" hits but "model" does not. Long
        // staff words count anywhere in the letters-only join, so "my.admin.x" hits.
        for (String word : folded.split("[^a-z]+"))
            if (!word.isEmpty() && STAFF_SHORT.contains(word)) return true;
        String joined = folded.replaceAll("[^a-z]+", "");
        for (String w : STAFF_WORDS)
            if (joined.contains(w)) return true;
        return false;
    }

    /**
     * An empty prefix is rejected as length. Platform is checked only when no contact problem was
     * found. denied must be non-null; its words are lowercased with Locale.ROOT and match only
     * whole tokens of the prefix, split on anything but a-z, 0-9 and _. So a denied "abc" rejects
     * "[abc]" but not "abcd".
     */
    public static String checkPrefix(String raw, List<String> denied) {
        String p = clean(raw);
        if (p.isEmpty()) return "length";
        if (formProblem(p) || !tagChars(p) || !showsSomething(p)) return "form";
        if (codePointCount(p) > TAG_MAX) return "length";
        String why = chatRejection(p);
        if (why != null) return why;
        if (anyLink(p)) return "link";
        String contact = contactProblem(p);
        if (contact == null) contact = platformProblem(p);
        if (contact != null) return contact;
        if (staffProblem(p)) return "staff";
        Set<String> banned = new HashSet<>();
        for (String word : denied)
            banned.add(word.toLowerCase(Locale.ROOT));
        for (String word : p.toLowerCase(Locale.ROOT).split("[^a-z0-9_]+"))
            if (!word.isEmpty() && banned.contains(word)) return "name";
        return null;
    }

    //  the currency gate

    private static boolean currencyChars(String p) {
        for (int i = 0; i < p.length();) {
            int cp = p.codePointAt(i);
            i += Character.charCount(cp);
            if (!(latinLetter(cp) || CURRENCY_MARKS.indexOf(cp) >= 0
                    || CURRENCY_SIGNS.indexOf(cp) >= 0)) return false;
        }
        return true;
    }

    /**
     * Requires at least one Latin letter or sign, so a name made only of marks such as "._" fails
     * as form.
     */
    private static boolean currencyShown(String p) {
        for (int i = 0; i < p.length();) {
            int cp = p.codePointAt(i);
            i += Character.charCount(cp);
            if (latinLetter(cp) || CURRENCY_SIGNS.indexOf(cp) >= 0) return true;
        }
        return false;
    }

    private static final String CURRENCY_SIGNS = "$€₺£";
    private static final String CURRENCY_MARKS = " ._-";

    public static String checkCurrency(String raw) {
        String p = clean(raw);
        if (p.isEmpty()) return "length";
        if (formProblem(p) || !currencyChars(p) || !currencyShown(p) || !showsSomething(p))
            return "form";
        if (codePointCount(p) > CURRENCY_MAX) return "length";
        String why = chatRejection(p);
        if (why != null) return why;
        if (anyLink(p)) return "link";
        String contact = contactProblem(p);
        return contact != null ? contact : platformProblem(p);
    }

    /**
     * Returns the same cleaned form that checkCurrency validates.
     */
    public static String cleanCurrency(String raw) {
        return clean(raw);
    }
}
