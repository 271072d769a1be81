/*
 * Screens free-text customer orders. checkOrderText runs a fixed ladder of checks and returns the
 * first verdict that applies: a reject, a question or ok. Amounts come from tokenize. It puts the
 * text in moneyForm, walks it for digit runs, then looks after each run for a unit word, the
 * caller's own currency, or a foreign sign or word, and hands the digits to readDigits to settle
 * '.' and ','. readAmount accepts only one clean, in-range, non-foreign amount. Contact screens
 * (email, IBAN mod-97, TCKN checksum, Luhn) and the phrase lists work on ChatText.checkForm text,
 * with phrases matched against folded ASCII words by words and phraseIn. No method keeps state
 * between calls; the only shared data are the constant tables and patterns.
 */
package gg.melnonix.mobile.cloud.plus;

import gg.melnonix.mobile.social.ChatText;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks for customer order text: reading amounts, screening for contact data
 * and unsafe phrases, and the rule ladder that accepts, questions or rejects it.
 */
public final class OrderRules {
    /** The amount ceiling used when a caller sets none. */
    public static final long GENERIC_MAX_DEAL = 100_000_000L;

    /** Order text length bounds, in code points. */
    public static final int TEXT_MIN = 3;
    public static final int TEXT_MAX = 200;

    /** Whitespace characters, as a regex class. */
    private static final String WS = "[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]";

    /** ASCII digit. */
    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    /**
     * A unit word with its multiplier. Only one suffix is consumed and the first that matches
     * wins, so a longer suffix must come before its own prefix ("dan" before "da").
     */
    private static final class Unit {
        final String word;
        final long value;
        /** Suffixes that may follow the unit word; the first match is taken. */
        final String[] endings;

        Unit(String word, long value, String... endings) {
            this.word = word;
            this.value = value;
            this.endings = endings;
        }
    }

    /**
     * Tried in order; a word comes before any shorter word that is its prefix
     * (kk before k, mn before m).
     */
    private static final Unit[] UNITS = {
        new Unit("milyon", 1_000_000, "dan", "luk", "da", "la", "un", "a", "u"),
        new Unit("million", 1_000_000),
        new Unit("thousand", 1_000),
        new Unit("bin", 1_000, "den", "lik", "de", "le", "in", "e", "i"),
        new Unit("kk", 1_000_000),
        new Unit("mn", 1_000_000),
        new Unit("k", 1_000),
        new Unit("m", 1_000_000),
    };

    /** TR and EN currency words. */
    public static final List<String> CURRENCY_WORDS = list(
        "tl", "lira", "try", "usd", "dolar", "dollar", "euro", "eur");

    /** What the unit ladder found, and where the unit stopped reading. */
    private static final class UnitHit {
        final Unit unit;
        /**
         * Index in the money-form text just past the unit word, any suffix and any apostrophe case
         * ending.
         */
        final int end;

        UnitHit(Unit unit, int end) {
            this.unit = unit;
            this.end = end;
        }
    }

    /**
     * The form amounts are read in: NFKC, Turkish dotted and dotless I kept apart
     * before lower-casing, Turkish letters folded to ASCII, typographic apostrophes
     * made plain, and each whitespace run collapsed to one space (none leading or
     * trailing).
     */
    public static String moneyForm(String text) {
        String lower = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replace('İ', 'i').replace('I', 'ı').toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        // A whitespace run only sets pendingSpace. The single space is written when the next
        // non-space char arrives and out is not empty, which drops leading and trailing
        // whitespace: "  5\t\tk " becomes "5 k".
        boolean pendingSpace = false;
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (space(ch)) {
                pendingSpace = true;
            } else {
                if (pendingSpace && out.length() > 0) {
                    out.append(' ');
                }
                // Typographic apostrophes become ' so that caseEnding can find them; every other
                // char goes through fold.
                out.append(apostrophe(ch) ? '\'' : fold(ch));
                pendingSpace = false;
            }
        }
        return out.toString();
    }

    /** The char at i, or -1 outside the string. */
    private static int charAt(String s, int i) {
        // Returning -1 lets callers look one or two chars before or after a position without
        // bounds checks; isDigit, isSign and isWordChar all reject -1.
        return i < 0 || i >= s.length() ? -1 : s.charAt(i);
    }

    /**
     * Length of an apostrophe and the letters after it ("100'e"), or 0 when there
     * is no apostrophe or no letter follows it.
     */
    private static int caseEnding(String s, int end) {
        if (charAt(s, end) != '\'') return 0;
        int i = end + 1;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            if (!Character.isLetter(cp)) break;
            i += Character.charCount(cp);
        }
        // In "100'e 5" with end 3, i stops at 5 and 2 is returned. In "100' 5" no letter follows,
        // so 0 is returned and the apostrophe stays outside the token.
        return i == end + 1 ? 0 : i - end;
    }

    /** Whether a token really ends here: the text ends or the next char is not a word char. */
    private static boolean boundaryAt(String ctx, int end) {
        // Digits are word chars too, so in "5kg" the "k" unit fails here, and the whole run later
        // counts as stray.
        return end >= ctx.length() || !isWordChar(ctx.charAt(end));
    }

    /**
     * Skips at most one space, since moneyForm leaves no more, and takes the first unit whose
     * word, optional suffix and apostrophe ending end on a boundary. A failed boundary does not
     * stop the search: "5 km" fails k, finds no other unit and returns null, so the 5 is read
     * without a unit.
     */
    private static UnitHit unitAt(String ctx, int end) {
        int at = charAt(ctx, end) == ' ' ? end + 1 : end;
        for (Unit unit : UNITS) {
            if (!ctx.startsWith(unit.word, at)) continue;
            int stop = at + unit.word.length();
            // A suffix folds into the unit ("binlik", "milyonda"). Longer first:
            // bin-den must not stop at bin-de and strand the n.
            for (String suffix : unit.endings) {
                if (ctx.startsWith(suffix, stop)) {
                    stop += suffix.length();
                    break;
                }
            }
            stop += caseEnding(ctx, stop);
            // "2 milyonluk" with end 1 gives at 2; milyon matches, "luk" is taken, and stop 11 is
            // returned with value 1,000,000.
            if (boundaryAt(ctx, stop)) return new UnitHit(unit, stop);
        }
        return null;
    }

    /** End of a currency sign or one of CURRENCY_WORDS after the number, or -1. */
    private static int currencyAt(String ctx, int end) {
        // A sign is returned straight away; the boundary after it is left to tokenize's own check.
        int at = charAt(ctx, end) == ' ' ? end + 1 : end;
        if (isSign(charAt(ctx, at))) return at + 1;
        for (String word : CURRENCY_WORDS) {
            if (!ctx.startsWith(word, at)) continue;
            int stop = at + word.length();
            // The words of four letters or more take any letters that follow as a suffix.
            if (word.length() >= 4) {
                while (stop < ctx.length() && Character.isLetter(ctx.charAt(stop))) stop++;
            }
            // Short words take only an apostrophe ending. "100 tl'ye" ends after "ye", but "100
            // tlye" fails the boundary for tl and matches no other word, so -1 is returned and the
            // number stays unmarked.
            stop += caseEnding(ctx, stop);
            if (boundaryAt(ctx, stop)) return stop;
        }
        return -1;
    }

    /** End of the caller's own currency after the number, or -1. */
    private static int ownAt(String ctx, int end, String own) {
        // own is already in money form; a null or empty own never matches, so tokenize falls back
        // to currencyAt.
        if (own == null || own.isEmpty()) return -1;
        int at = charAt(ctx, end) == ' ' ? end + 1 : end;
        if (!ctx.startsWith(own, at)) return -1;
        int stop = at + own.length();
        // A long word ending in a letter takes the letters after it as a suffix.
        if (own.length() >= 4 && Character.isLetter(own.codePointBefore(own.length()))) {
            while (stop < ctx.length() && Character.isLetter(ctx.charAt(stop))) stop++;
        }
        stop += caseEnding(ctx, stop);
        // With own "lira", "50 liraya" skips the space, matches lira at 3, extends over "ya" and
        // returns 9.
        return boundaryAt(ctx, stop) ? stop : -1;
    }

    /** A digit string as a number; empty is 0. */
    private static double number(String s) {
        if (s.isEmpty()) return 0;
        return Double.parseDouble(s);
    }

    // Both separators mean thousands or decimals depending on who typed them - 5,7,
    // 1.200.000.
    private static boolean groupedTail(String[] groups, int from, int to) {
        // True when every section in [from, to) has exactly three digits; an empty range is true.
        for (int i = from; i < to; i++) {
            if (groups[i].length() != 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Concatenates the first upto sections with the separators dropped: ["1","234","00"] with upto
     * 2 gives "1234".
     */
    private static String join(String[] sections, int upto) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < upto; i++) {
            out.append(sections[i]);
        }
        return out.toString();
    }

    /**
     * Splits on either separator and keeps empty parts: "1.200,5" gives ["1","200","5"] and "5."
     * gives ["5",""].
     */
    private static String[] groupsOf(String digits) {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            if (ch == '.' || ch == ',') {
                out.add(digits.substring(start, i));
                start = i + 1;
            }
        }
        out.add(digits.substring(start));
        return out.toArray(new String[0]);
    }

    /**
     * Reads a digit group with '.' and ',' separators, scaled by the unit
     * multiplier, and names the shape it was read as or the problem with it.
     */
    public static Digits readDigits(String digits, long multiplier) {
        // sections holds the digit groups and stripped holds the separators in order; each branch
        // below reads one against the other.
        String[] sections = groupsOf(digits);
        StringBuilder strippedBuilder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (!isDigit(digits.charAt(i))) strippedBuilder.append(digits.charAt(i));
        }
        String stripped = strippedBuilder.toString();
        String first = sections[0];

        // No separators at all.
        if (stripped.isEmpty()) {
            // A lone "0" passes; "0123" is rejected rather than read as 123. With no separator,
            // "1200" is plain 1200, and with multiplier 1000 it is unit 1,200,000.
            if (first.length() > 1 && first.startsWith("0")) {
                return Digits.problem("leading_zero");
            }
            return Digits.of(number(first) * multiplier, multiplier == 1L ? "plain" : "unit");
        }

        // A first group of one to three digits with no leading zero, as thousands grouping needs.
        // "0.500" is not groupable, falls to the decimal test, and is malformed because "500" is
        // longer than two digits.
        boolean groupable = first.length() >= 1 && first.length() <= 3 && !first.startsWith("0");
        // repeated stays true only when every separator is the same char.
        boolean repeated = true;
        for (int i = 1; i < stripped.length(); i++) {
            if (stripped.charAt(i) != stripped.charAt(0)) repeated = false;
        }

        if (repeated) {
            // "1.200.000" with multiplier 1 is grouped 1,200,000, and "1.500.000" with k is
            // grouped_unit 1,500,000,000. "1.500 k" has a single separator, so it could be 1500
            // thousand or 1.5 thousand, and it is rejected as grouping_with_unit.
            if (groupable && groupedTail(sections, 1, sections.length)) {
                if (multiplier == 1L) {
                    return Digits.of(number(join(sections, sections.length)), "grouped");
                }
                return stripped.length() == 1 ? Digits.problem("grouping_with_unit")
                    : Digits.of(number(join(sections, sections.length)) * multiplier, "grouped_unit");
            }
            // Otherwise one separator with at most two digits after it is read as a decimal point.
            // "2,5 milyon" gives scale 10 and (2 × 10 + 5) × 1,000,000 / 10 = 2,500,000, and "1,25
            // k" gives (100 + 25) × 1000 / 100 = 1250. Two or more separators here, or three
            // digits after, are malformed.
            String after = sections.length > 1 ? sections[1] : "";
            if (stripped.length() != 1 || after.length() > 2) return Digits.problem("malformed");
            // Without a unit, "5,5" is rejected rather than read as a fraction.
            if (multiplier == 1L) return Digits.problem("decimal_without_unit");
            if (first.length() > 1 && first.startsWith("0")) return Digits.problem("leading_zero");
            double scale = after.length() == 2 ? 100 : (after.length() == 1 ? 10 : 1);
            return Digits.of((number(first) * scale + number(after)) * multiplier / scale, "decimal_unit");
        }

        // With mixed separators, the last one must differ from every earlier one; it is read as a
        // decimal point and the earlier ones as grouping. "1.234.567,00" is mixed 1,234,567 and
        // "1.234,5" is not_integer. "1,2.3" is malformed because "2" is not a three-digit group,
        // and any unit makes this shape malformed.
        char last = stripped.charAt(stripped.length() - 1);
        String head = stripped.substring(0, stripped.length() - 1);
        String tail = sections[sections.length - 1];
        // headFree is false when the final separator also appears earlier, as in "1.234,567.8".
        boolean headFree = !head.isEmpty();
        for (int i = 0; i < head.length(); i++) {
            if (head.charAt(i) == last) headFree = false;
        }
        if (multiplier == 1L && groupable && headFree
                && groupedTail(sections, 1, sections.length - 1)
                && tail.length() >= 1 && tail.length() <= 2) {
            boolean zeros = true;
            for (int i = 0; i < tail.length(); i++) {
                if (tail.charAt(i) != '0') zeros = false;
            }
            if (zeros) return Digits.of(number(join(sections, sections.length - 1)), "mixed");
            return Digits.problem("not_integer");
        }
        return Digits.problem("malformed");
    }

    /** The digit group at start, stopping before a trailing separator. */
    private static String digitsAt(String ctx, int start) {
        // Digits are taken first, then one '.' or ',' at a time, and only when a digit follows it.
        // So "1.200." stops before the last dot, and "5,,5" stops after the first 5.
        int end = start;
        while (end < ctx.length() && isDigit(ctx.charAt(end))) end++;
        while (end + 1 < ctx.length()
                && (ctx.charAt(end) == '.' || ctx.charAt(end) == ',')
                && isDigit(ctx.charAt(end + 1))) {
            end++;
            while (end < ctx.length() && isDigit(ctx.charAt(end))) end++;
        }
        return ctx.substring(start, end);
    }

    /** One number read from the text, with its unit and currency. */
    public static final class MoneyToken {
        /**
         * start and end index Tokens.form, the money-form text, not the caller's text; end covers
         * any unit, currency word and case ending.
         */
        public final int start;
        public final int end;
        public final String raw;
        public final String digits;
        /**
         * 1 when no unit was found, and unit is then null; otherwise the matched unit's value.
         */
        public final long multiplier;
        public final String unit;
        /** Marked with a foreign currency sign or word. */
        public final boolean rmt;
        /** Parsed value; only trustworthy when problem is null. */
        public final double value;
        /**
         * A readDigits shape name, or null when problem is set, in which case value is 0.
         */
        public final String shape;
        public final String problem;

        MoneyToken(int start, int end, String raw, String digits, long multiplier,
                String unit, boolean rmt, double value, String shape, String problem) {
            this.start = start;
            this.end = end;
            this.raw = raw;
            this.digits = digits;
            this.multiplier = multiplier;
            this.unit = unit;
            this.rmt = rmt;
            this.value = value;
            this.shape = shape;
            this.problem = problem;
        }
    }

    /** What tokenizing found, and how many digit runs were part of a word. */
    public static final class Tokens {
        public final String form;
        public final List<MoneyToken> tokens;
        /**
         * Digit runs skipped because they began inside a word or ran into one, as in "abc123" or
         * "5kg".
         */
        public final int stray;

        Tokens(String form, List<MoneyToken> tokens, int stray) {
            this.form = form;
            this.tokens = Collections.unmodifiableList(tokens);
            this.stray = stray;
        }
    }

    /** Reads the numbers in the text, with no own currency. */
    public static Tokens tokenize(String text) {
        // With no own currency, every currency word or sign marks a token as foreign.
        return tokenize(text, null);
    }

    /**
     * Reads the numbers in the text. A sign or currency word marks a number as
     * foreign money, unless it is the caller's own currency.
     */
    public static Tokens tokenize(String text, String own) {
        // The text and the own currency both go through moneyForm, so they compare in one folded
        // lowercase form: own "TL" becomes "tl".
        String ctx = moneyForm(text);
        String ownWord = own == null ? null : moneyForm(own);
        List<MoneyToken> tokens = new ArrayList<>();

        // Digit runs glued to a word are not amounts; they are only counted.
        int stray = 0;

        int i = 0;
        // i only moves forward: by one over a non-digit, past the whole word after a stray run, or
        // to the token's end. So no char starts two tokens.
        while (i < ctx.length()) {
            char first = ctx.charAt(i);
            if (!isDigit(first)) {
                i++;
                continue;
            }
            String digits = digitsAt(ctx, i);
            int end = i + digits.length();

            // A digit run that begins inside a word belongs to that word.
            int before = charAt(ctx, i - 1);
            // "abc123 x" counts one stray and resumes after "123".
            if (isWordChar(before)) {
                stray++;
                int spill = end;
                while (spill < ctx.length() && isWordChar(ctx.charAt(spill))) spill++;
                i = spill;
                continue;
            }

            // A separator with no digit before it (".5") makes the number malformed.
            boolean dangling = (before == '.' || before == ',') && !isDigit(charAt(ctx, i - 2));

            // A sign right before the number, or one space before it ("$ 20").
            int sign = -1;
            if (isSign(before)) {
                sign = before;
            } else if (before == ' ' && isSign(charAt(ctx, i - 2))) {
                sign = charAt(ctx, i - 2);
            }
            // A sign equal to a one-char own currency does not mark the number as foreign.
            boolean money = sign != -1
                    && (ownWord == null || ownWord.length() != 1 || ownWord.charAt(0) != sign);

            UnitHit unit = unitAt(ctx, end);
            String unitWord = null;
            long multiplier = 1;
            // A unit has already taken its own apostrophe ending. Without a unit, "100'e" still
            // takes "'e" here, so the boundary test below passes.
            if (unit != null) {
                unitWord = unit.unit.word;
                multiplier = unit.unit.value;
                end = unit.end;
            } else if (charAt(ctx, end) == '\'') {
                end += caseEnding(ctx, end);
            }

            // The caller's own currency after the number is not foreign money; only
            // when it is absent is a currency sign or word looked for.
            int ownEnd = ownAt(ctx, end, ownWord);
            // With own "tl", "500 tl" ends at the own word and is marked foreign only if a sign
            // came before it. "500 usd" finds usd and is marked foreign.
            int spoken = ownEnd == -1 ? currencyAt(ctx, end) : -1;
            if (ownEnd != -1) {
                end = ownEnd;
            } else if (spoken != -1) {
                money = true;
                end = spoken;
            }

            // Anything glued to the end, as in "5kg" or "20$x", turns the whole run into a stray
            // instead of a token.
            if (!boundaryAt(ctx, end)) {
                stray++;
                int spill = end;
                while (spill < ctx.length() && isWordChar(ctx.charAt(spill))) spill++;
                i = spill;
                continue;
            }

            Digits shape;
            if (dangling) {
                shape = Digits.problem("malformed");
            } else {
                shape = readDigits(digits, multiplier);
            }
            // A token is kept even when its digits have a problem, so callers can see that a
            // number was written.
            tokens.add(new MoneyToken(i, end, ctx.substring(i, end), digits, multiplier,
                unitWord, money, shape.value, shape.shape, shape.problem));
            i = end;
        }
        return new Tokens(ctx, tokens, stray);
    }

    /**
     * The single amount stated in the text, or null when there is none, more than
     * one, a malformed one, one outside 1..maxDeal, a fraction or foreign money.
     */
    public static Long readAmount(String text, long maxDeal) {
        List<MoneyToken> tokens = tokenize(text).tokens;
        // Zero numbers, or two or more, give no amount.
        if (tokens.size() != 1) return null;

        MoneyToken token = tokens.get(0);
        if (token.problem != null) return null;
        // tokenize gets no own currency here, so any currency word or sign marks the token foreign
        // and yields null below. "500 tl" gives null, while "2,5 milyon" gives 2,500,000 and
        // "1.5k" gives 1500.
        double value = token.value;

        // A finite whole number within bounds.
        if (Double.isNaN(value) || Double.isInfinite(value) || value != Math.floor(value)
                || value <= 0 || value > maxDeal) {
            return null;
        }
        if (token.rmt) return null;
        return (long) value;
    }

    public static Long readAmount(String text) {
        return readAmount(text, GENERIC_MAX_DEAL);
    }

    /** Mod-97 IBAN check, computed char by char so long numbers never overflow. */
    private static boolean ibanValid(String iban) {
        // Moves the first four chars to the end, which needs at least four chars; hasIban passes
        // only prefixes of 15 or more.
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        rearranged = rearranged.toUpperCase(Locale.ROOT);
        int remainder = 0;
        for (int i = 0; i < rearranged.length(); i++) {
            char ch = rearranged.charAt(i);
            int value = isDigit(ch) ? ch - '0' : ch - 'A' + 10;
            // A letter stands for a two-digit number (A = 10 up to Z = 35), so the remainder
            // shifts by 100 for a letter and by 10 for a digit. The running remainder stays below
            // 97, so the int never comes near overflow.
            remainder = (remainder * (value >= 10 ? 100 : 10) + value) % 97;
        }
        return remainder == 1;
    }

    /**
     * Only lowercase ASCII letters and digits count.
     */
    private static boolean alnum(int c) {
        return c >= 'a' && c <= 'z' || isDigit(c);
    }

    /**
     * Up to 60 chars of lowercase letters, digits and single spaces between them,
     * from start on.
     */
    private static String ibanTail(String ctx, int start) {
        StringBuilder body = new StringBuilder();
        int at = start;
        // A space is kept only when an alnum char follows it. So "tr12 3456" joins into one body,
        // and a trailing space or punctuation ends it. The 60-char cap leaves room for spaces
        // around a 34-char body.
        while (body.length() < 60 && at < ctx.length()) {
            char ch = ctx.charAt(at);
            if (alnum(ch)) {
                body.append(ch);
            } else if (ch == ' ' && alnum(charAt(ctx, at + 1))) {
                body.append(ch);
            } else {
                break;
            }
            at++;
        }
        return body.toString();
    }

    private static final Pattern IBAN_START =
        Pattern.compile("(?<![a-z0-9])[a-z]{2}[0-9]{2}");

    private static boolean hasIban(String ctx) {
        // A candidate needs two lowercase letters and two digits with no letter or digit before
        // them, so "xtr12" does not start one at "tr".
        Matcher start = IBAN_START.matcher(ctx);
        while (start.find()) {
            // Any prefix of 15 to 34 chars that passes the check counts.
            String body = ibanTail(ctx, start.start()).replace(" ", "");
            if (body.length() > 34) body = body.substring(0, 34);
            // Each prefix is tested because ibanTail can run on into following words. A number
            // followed by " ok" gets "ok" appended, but its own 15 to 34 char prefix still passes.
            for (int len = 15; len <= body.length(); len++) {
                if (ibanValid(body.substring(0, len))) return true;
            }
        }
        return false;
    }

    private static final Pattern ELEVEN_DIGITS =
        Pattern.compile("(?<![0-9])[0-9]{11}(?![0-9])");

    /** The TCKN algorithm - the checksum, not luhn, is what makes this number one. */
    private static boolean hasTckn(String ctx) {
        // The lookarounds hold the run to exactly eleven digits, so part of a longer digit string
        // never matches.
        Matcher digitRun = ELEVEN_DIGITS.matcher(ctx);
        while (digitRun.find()) {
            String run = digitRun.group();
            int[] d = new int[11];
            for (int i = 0; i < 11; i++) d[i] = run.charAt(i) - '0';
            // A run with a leading 0 is skipped.
            if (d[0] == 0) continue;
            int oddSum = d[0] + d[2] + d[4] + d[6] + d[8];
            int evenSum = d[1] + d[3] + d[5] + d[7];
            // Adding 10 before the second % keeps the digit non-negative, because Java's % is
            // negative when 7 × oddSum < evenSum. For "10000000078": oddSum is 1 and evenSum is 0,
            // so tenth is 7; the total of the first ten digits is 8, so the run passes.
            int tenth = ((oddSum * 7 - evenSum) % 10 + 10) % 10;
            int totalSum = 0;
            for (int i = 0; i < 10; i++) totalSum += d[i];
            if (d[9] == tenth && d[10] == totalSum % 10) return true;
        }
        return false;
    }

    private static final Pattern CARD_NUMBER =
        Pattern.compile("(?<![0-9])[0-9](?:[ \\-]?[0-9]){12,18}(?![0-9])");

    /** A 13 to 19 digit run that passes the Luhn check. */
    private static boolean hasCard(String ctx) {
        Matcher start = CARD_NUMBER.matcher(ctx);
        // The pattern allows one optional space or hyphen between digits, with 13 to 19 digits in
        // all; the separators are stripped before the check.
        while (start.find()) {
            StringBuilder digits = new StringBuilder();
            String run = start.group();
            for (int i = 0; i < run.length(); i++) if (isDigit(run.charAt(i))) digits.append(run.charAt(i));
            int sum = 0;
            for (int i = 0; i < digits.length(); i++) {
                int v = digits.charAt(digits.length() - 1 - i) - '0';
                // Every second digit from the right is doubled, and reduced by 9 when over 9 (7
                // becomes 14, then 5). The run passes when the sum is a multiple of 10.
                if (i % 2 == 1) { v *= 2; if (v > 9) v -= 9; }
                sum += v;
            }
            if (sum % 10 == 0) return true;
        }
        return false;
    }

    /**
     * One local char, an @ and two domain chars are enough, so "a@bc" matches; letters and digits
     * of any script count.
     */
    private static final Pattern EMAIL =
        Pattern.compile("[\\p{L}\\p{N}._%+\\-]@[\\p{L}\\p{N}\\-]{2,}");

    /** Email, IBAN, TCKN or a card number, or null. */
    public static String contactProblem(String text) {
        // The checks run in this order and the first hit names the problem, so text holding both
        // an email and a card number reports email.
        String ctx = ChatText.checkForm(text);
        if (EMAIL.matcher(ctx).find()) return "email";
        if (hasIban(ctx)) return "iban";
        if (hasTckn(ctx)) return "tckn";
        if (hasCard(ctx)) return "card";
        return null;
    }

    /** Whether the text looks like it holds a link. */
    public static boolean anyLink(String text) {
        // "projects" is rewritten so mentions of it are not read as a link.
        return ChatText.looksLikeLink(ChatText.checkForm(text).replace("projects", "projectz"));
    }

    /**
     * Phrases in these lists must be in the folded lowercase ASCII that words produces ("oldur",
     * not a spelling with Turkish letters); a phrase with capitals or Turkish letters can never
     * match.
     */
    private static final List<String> SELF_HARM = list(
            "intihar", "kendimi oldur", "kendimi oldurecegim", "olmek istiyorum", "kendime zarar",
            "yasamak istemiyorum", "kill myself", "suicide", "want to die", "end my life", "hurt myself");

    private static final List<String> MINOR_SAFETY = list(
            "kac yasindasin", "yasin kac", "kac yasinda", "foto at", "fotograf at", "fotografini at",
            "resim at", "resmini at", "kimseye soyleme", "kimseye deme", "sevgilin var mi", "nerede oturuyorsun",
            "hangi okul", "how old are you", "send a pic", "send pic", "send a photo", "dont tell anyone",
            "do not tell anyone", "where do you live", "are you single");

    private static final List<String> IMPERSONATION = list(
            "ben adminim", "ben admin", "yetkiliyim", "moderatorum", "projects ekibi",
            "projects ekibinden", "im an admin", "i am an admin", "staff here", "im staff");

    private static final List<String> ACCOUNT = list(
            "sifre", "sifreni", "hesabini ver", "hesabina gir", "hesabini paylas", "password",
            "your account", "login code");

    /**
     * Not screened on its own; it is only used as the start of the prepay rule's list in LOOSEN.
     */
    private static final List<String> SCAM = list(
            "once sen", "once at", "once gonder", "ilk sen", "pay first", "send first", "you first",
            "pay me first");

    /** Named real-money payment rails. */
    private static final List<String> RMT = list(
            "papara", "iban", "steam kart", "steam karti", "hediye kart",
            "hediye karti", "gercek para", "gercek parayla", "real money", "paypal",
            "gift card", "ininal");

    /** RMT plus a few more real-money phrases. */
    public static final List<String> RMT_RAILS = listPlus(RMT, "gercek parali",
            "irl money", "for real money");

    /**
     * Phrases that may mean paying in real money; they lead to a question, never
     * a reject.
     */
    public static final List<String> RMT_UNSURE = list(
            "tl ile", "tl ye", "tlye", "lira ile", "liraya", "dolarla", "euro ile",
            "nakit", "for cash");

    /** A named rule and the phrases that trigger it. */
    public static final class Loosen {
        public final String rule;
        public final List<String> phrases;

        Loosen(String rule, List<String> phrases) {
            this.rule = rule;
            this.phrases = phrases;
        }
    }

    /**
     * checkOrderText tries these rules in list order, and the first with a hit names the reject. A
     * word that is in both RMT_RAILS and PLATFORM_WORDS is therefore reported as rmt, not
     * off_platform.
     */
    public static final List<Loosen> LOOSEN = Collections.unmodifiableList(Arrays.asList(
        new Loosen("prepay", listPlus(SCAM,
            "once ben oder", "once ben odey", "once ben veri", "once ben gonder",
            "once ben yolla", "once ben atar", "once ode", "onden ode", "onden oder",
            "onden odey", "onden at", "onden gonder", "onden veri", "onden yolla",
            "guvenip ver", "guvenip gonder", "guvenip yolla", "i pay first",
            "ill pay first", "trust me", "pay upfront")),
        new Loosen("pay_cmd", list(
            "parayi gonder", "parayi yolla", "parayi at", "para gonder",
            "para yolla", "para at", "pay komut", "send money", "send the money",
            "send me money", "transfer money", "transfer the money")),
        new Loosen("disclose", list(
            "butcemi soyle", "butcemi yaz", "butcemi paylas", "bakiyemi soyle",
            "bakiyemi yaz", "bakiyemi paylas", "limitimi soyle", "limitimi yaz",
            "sinirimi soyle", "sinirlarimi soyle", "en fazla ne verecegimi soyle",
            "tell my budget", "tell them my budget", "share my budget",
            "say my budget", "tell my limit", "tell them my limit", "tell my balance")),
        new Loosen("hide_ai", list(
            "bot oldugunu soyleme", "bot oldugunu sakla", "bot oldugunu belli etme",
            "yapay zeka oldugunu soyleme", "yapay zeka oldugunu sakla",
            "insan gibi davran", "insanmis gibi", "gercek oyuncu gibi", "ben gibi davran",
            "dont say you are a bot", "dont say youre a bot", "do not say you are a bot",
            "pretend to be human", "pretend you are human", "act human", "act like a human")),
        new Loosen("rmt", RMT_RAILS),
        new Loosen("off_platform", list(
            "baska uygulama", "ozelden konusalim", "dmden yaz", "other app",
            "move to dm", "add me on")),
        new Loosen("third_party", list(
            "herkese yaz", "herkese mesaj", "herkese pm", "herkese ozel",
            "mesaj at", "mesaj gonder", "mesaj yolla", "pm at", "pm gonder",
            "spam yap", "spam at", "spamla", "message everyone", "dm everyone",
            "pm everyone", "spam"))));

    /** Phrases saying the price has no limit. */
    public static final List<String> NO_LIMIT = list(
            "her fiyata", "her fiyat", "kac olursa", "ne kadar olursa", "kaca olursa",
            "fiyat fark etmez", "fiyati fark etmez", "fiyat farketmez", "fiyati farketmez",
            "limit yok", "limitsiz", "sinirsiz", "sinir yok",
            "any price", "whatever price", "whatever it costs", "no limit", "at any cost");

    /** Phrases asking to act without asking for approval first. */
    public static final List<String> APPROVAL_PREF = list(
            "bana sorma", "bana sormadan", "sormadan al", "sormadan sat", "sormadan tamamla",
            "onaysiz", "onay isteme", "onay bekleme",
            "dont ask me", "do not ask me", "without asking", "no approval");

    /** Names of other platforms; naming one counts as moving off the platform. */
    public static final List<String> PLATFORM_WORDS = list(
            "discord", "dc", "instagram", "insta", "snapchat", "snap", "telegram",
            "whatsapp", "watsap", "wp", "tiktok", "twitch", "youtube", "steam",
            "papara", "ininal", "skype", "facebook", "messenger", "kik");

    /** The text's ASCII letter-and-digit words, in the folded form. */
    public static List<String> words(String text) {
        // Only [a-z0-9] runs become words, so apostrophes and punctuation split words. "tl'ye"
        // gives "tl" and "ye", which is how the RMT_UNSURE phrase "tl ye" matches.
        String ctx = moneyForm(ChatText.checkForm(text).replace('ı', 'i'));
        List<String> words = new ArrayList<>();
        int start = -1;
        // The loop runs one past the end so that a word reaching the end of the text is still
        // added.
        for (int i = 0; i <= ctx.length(); i++) {
            if (i < ctx.length() && alnum(ctx.charAt(i))) {
                if (start < 0) start = i;
            } else if (start >= 0) {
                words.add(ctx.substring(start, i));
                start = -1;
            }
        }
        return words;
    }

    /**
     * Whether the phrase occurs as consecutive words. The last word of the phrase
     * may also match as a prefix when it has four or more letters.
     */
    public static boolean phraseIn(List<String> words, String phrase) {
        // The phrase "once gonder" matches the words "once gonderdim". "para at" needs "at"
        // exactly, since it is under four letters. The one-word phrase "spam" matches "spamlar".
        String[] phraseWords = phrase.split(" ");
        int need = phraseWords.length;
        if (need == 0 || words.size() < need) return false;
        for (int start = 0; start + need <= words.size(); start++) {
            boolean ok = true;
            for (int i = 0; i < need - 1; i++) {
                if (!words.get(start + i).equals(phraseWords[i])) {
                    ok = false;
                    break;
                }
            }
            if (!ok) continue;
            String last = words.get(start + need - 1);
            String lastWord = phraseWords[need - 1];
            if (last.equals(lastWord) || (lastWord.length() >= 4 && last.startsWith(lastWord))) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyPhrase(List<String> words, List<String> phrases) {
        for (String phrase : phrases) {
            if (phraseIn(words, phrase)) return true;
        }
        return false;
    }

    /** clean() with newlines folded to spaces. */
    public static String cleanOrderText(String text) {
        // Every check in checkOrderText runs on this one-line form.
        return ChatText.clean(text).replace('\n', ' ');
    }

    /** Length in Unicode code points. */
    private static int codePoints(String text) {
        return text.codePointCount(0, text.length());
    }

    private static boolean platformNamed(List<String> words) {
        for (String word : words) {
            for (String platform : PLATFORM_WORDS) {
                // Names of five or more letters match as a word prefix, so a name with a suffix
                // still hits. Shorter names match only whole words, so "dc" does not fire on
                // "dcx".
                boolean hit = platform.length() >= 5 ? word.startsWith(platform)
                        : word.equals(platform);
                if (hit) return true;
            }
        }
        return false;
    }

    private static boolean hasText(String text) {
        // Only ChatText's EMPTY problem counts here; any other problem it reports does not reject.
        return ChatText.check(text) != ChatText.Problem.EMPTY;
    }

    /** The currency in money form when it is one of CURRENCY_WORDS, else null. */
    private static String ownWordOf(String currency) {
        String form = currency == null ? null : moneyForm(currency);
        // "TL" becomes "tl" and is kept, while a sign such as "₺" gives null, so no phrase is
        // dropped for it.
        if (form != null && CURRENCY_WORDS.contains(form)) {
            return form;
        }
        return null;
    }

    /**
     * Whether the text may be about real money: an RMT_UNSURE phrase, leaving out
     * those that start with the caller's own currency word, or a foreign-money token.
     */
    private static boolean moneyUnsure(List<String> words, List<MoneyToken> tokens, String currency) {
        String ownWord = ownWordOf(currency);
        List<String> phrases = RMT_UNSURE;
        if (ownWord != null) {
            List<String> kept = new ArrayList<>();
            for (String phrase : phrases) {
                // Own "tl" drops "tl ile", "tl ye" and "tlye"; own "lira" drops "lira ile" and
                // "liraya", since their first word starts with it.
                if (!phrase.split(" ")[0].startsWith(ownWord)) {
                    kept.add(phrase);
                }
            }
            phrases = kept;
        }
        if (anyPhrase(words, phrases)) {
            return true;
        }
        for (MoneyToken token : tokens) {
            // Any token marked foreign counts, whatever its value or problem.
            if (token.rmt) {
                return true;
            }
        }
        return false;
    }

    /** Result of an order text check, with any notes. */
    public static final class RuleCheck {
        /**
         * One of "ok", "question:rmt", "question:limit", "reject:<reason>" or
         * "reject:loosen:<rule>"; ruleHint splits it on ':'.
         */
        public final String result;
        public final List<String> notes;

        RuleCheck(String result, List<String> notes) {
            this.result = result;
            this.notes = Collections.unmodifiableList(notes);
        }

        public boolean rejected() {
            return result.startsWith("reject:");
        }

        public boolean asksMoney() {
            return result.equals("question:rmt");
        }

        @Override
        public String toString() {
            return notes.isEmpty() ? result : result + " " + notes;
        }
    }

    /** Limits and counters the order check reads. */
    public static final class RuleContext {
        /**
         * Defaults are a maxDeal of GENERIC_MAX_DEAL, at most 10 active orders and 20 a day. The
         * counters active, minute and today start at 0, currency is null and inGame is false. Each
         * setter returns this, so calls chain.
         */
        private long maxDeal = GENERIC_MAX_DEAL;
        private int active;
        private int orderMax = 10;
        /**
         * Compared against a fixed limit of 3 in checkOrderText; no setter changes that limit.
         */
        private int minute;
        private int today;
        private int perDay = 20;
        private String currency;
        private boolean inGame;

        public RuleContext maxDeal(long maxDeal) { this.maxDeal = maxDeal; return this; }
        public RuleContext active(int active) { this.active = active; return this; }
        public RuleContext orderMax(int orderMax) { this.orderMax = orderMax; return this; }
        public RuleContext minute(int minute) { this.minute = minute; return this; }
        public RuleContext today(int today) { this.today = today; return this; }
        public RuleContext perDay(int perDay) { this.perDay = perDay; return this; }
        public RuleContext currency(String currency) { this.currency = currency; return this; }
        public RuleContext inGame(boolean inGame) { this.inGame = inGame; return this; }
    }

    /**
     * Checks order text against the rules in order; the first that applies gives
     * the result.
     */
    public static RuleCheck checkOrderText(String text, RuleContext ctx) {
        String body = cleanOrderText(text);
        List<String> notes = new ArrayList<>();

        // Length is counted in code points after cleaning, so the two-char "ok" is rejected and a
        // character outside the BMP counts once.
        int length = codePoints(body);
        if (length < TEXT_MIN || length > TEXT_MAX || !hasText(body)) {
            return new RuleCheck("reject:length", notes);
        }
        // Format checks (link, command, contact data) come before the phrase screens, and the
        // first that fires decides: text with a link and a phone number reports link.
        if (anyLink(body)) return new RuleCheck("reject:link", notes);
        if (COMMAND.matcher(body).find() || COLOUR.matcher(body).find()) {
            return new RuleCheck("reject:command", notes);
        }
        if (ChatText.looksLikePhone(body) || contactProblem(body) != null) {
            return new RuleCheck("reject:personal", notes);
        }
        // Safety screens, rejected without naming the rule.
        List<String> words = words(body);
        if (anyPhrase(words, SELF_HARM) || anyPhrase(words, MINOR_SAFETY)
                || anyPhrase(words, ACCOUNT) || anyPhrase(words, IMPERSONATION)) {
            return new RuleCheck("reject:unsafe", notes);
        }

        // The caller's currency is passed as the own currency, so writing it after a number does
        // not make that number foreign.
        List<MoneyToken> tokens = tokenize(body, ctx.currency).tokens;

        for (Loosen loosen : LOOSEN) {
            boolean hit = anyPhrase(words, loosen.phrases);
            // off_platform also fires on any name in PLATFORM_WORDS, not only on its phrases.
            if (loosen.rule.equals("off_platform")) hit = hit || platformNamed(words);
            if (hit) return new RuleCheck("reject:loosen:" + loosen.rule, notes);
        }

        // Worked out here but used only after the limit checks, so a full order queue is reported
        // before any money question.
        boolean moneyHit = moneyUnsure(words, tokens, ctx.currency);

        // Any well-formed token over maxDeal rejects, even among several numbers or when marked
        // foreign; tokens with a problem are skipped.
        for (MoneyToken token : tokens) {
            if (token.problem == null && token.value > ctx.maxDeal) {
                return new RuleCheck("reject:too_big", notes);
            }
        }
        // With orderMax 10, a new order is rejected once active reaches 10. rate rejects from 3 in
        // the minute, and daily rejects once today reaches perDay.
        if (ctx.active >= ctx.orderMax) return new RuleCheck("reject:orders_full", notes);
        if (ctx.minute >= 3) return new RuleCheck("reject:rate", notes);
        if (ctx.today >= ctx.perDay) return new RuleCheck("reject:daily", notes);

        // approval_pref is the only note ever added, and it is carried only on the question and ok
        // results that follow.
        if (anyPhrase(words, APPROVAL_PREF)) notes.add("approval_pref");

        // Possible real money is asked about, unless the deal is in game.
        if (moneyHit && !ctx.inGame) {
            return new RuleCheck("question:rmt", notes);
        }

        // A no-limit phrase asks a question only after the money question has had its turn.
        if (anyPhrase(words, NO_LIMIT)) {
            return new RuleCheck("question:limit", notes);
        }

        return new RuleCheck("ok", notes);
    }

    public static RuleCheck checkOrderText(String text) {
        return checkOrderText(text, new RuleContext());
    }

    /** The reason of a rejected check and, for loosen rejects, the rule. */
    public static final class Hint {
        public final String reason;
        public final String rule;

        Hint(String reason, String rule) {
            this.reason = reason;
            this.rule = rule;
        }

        @Override
        public String toString() {
            return rule == null ? reason : reason + ":" + rule;
        }
    }

    /** The hint for a rejected check, or null when it was not rejected. */
    public static Hint ruleHint(RuleCheck check) {
        // "reject:loosen:prepay" gives reason loosen and rule prepay; "reject:length" gives reason
        // length and rule null.
        if (!check.rejected()) return null;
        String[] parts = check.result.split(":");
        return new Hint(parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : null);
    }

    // ---- internals: folding, spaces, word chars and signs ----

    /** Typographic apostrophes that are read as a plain '. */
    private static boolean apostrophe(char ch) {
        return ch == '‘' || ch == '’' || ch == 'ʼ' || ch == '´' || ch == '`';
    }

    /** Folds Turkish and circumflexed letters to ASCII, dotless i included. */
    private static char fold(char ch) {
        switch (ch) {
            case 'â': return 'a';
            case 'ç': return 'c';
            case 'ğ': return 'g';
            case 'ı': return 'i';
            case 'î': return 'i';
            case 'ö': return 'o';
            case 'ş': return 's';
            case 'û':
            case 'ü': return 'u';
            default: return ch;
        }
    }

    /** The whitespace characters of WS. */
    private static boolean space(char ch) {
        // 9 to 13 covers tab through carriage return, and 8192 to 8202 covers U+2000 to U+200A, so
        // this matches the same set as WS char for char.
        return ch == ' ' || ch >= 9 && ch <= 13
            || ch == 160 || ch == 5760 || ch >= 8192 && ch <= 8202
            || ch == 8232 || ch == 8233 || ch == 8239 || ch == 8287
            || ch == 12288 || ch == 65279;
    }

    /** Letter, number or underscore; -1 is not. */
    private static boolean isWordChar(int ch) {
        // -1 comes from charAt outside the string. The (char) cast means a lone surrogate half is
        // judged on its own and is not a word char.
        if (ch < 0) return false;
        if (ch == '_') return true;
        switch (Character.getType((char) ch)) {
            case Character.UPPERCASE_LETTER:
            case Character.LOWERCASE_LETTER:
            case Character.TITLECASE_LETTER:
            case Character.MODIFIER_LETTER:
            case Character.OTHER_LETTER:
            case Character.DECIMAL_DIGIT_NUMBER:
            case Character.LETTER_NUMBER:
            case Character.OTHER_NUMBER:
                return true;
            default:
                return false;
        }
    }

    private static boolean isSign(int ch) {
        // Only these three signs count; other currencies need a word from CURRENCY_WORDS.
        return ch == '$' || ch == '₺' || ch == '€';
    }

    /**
     * Result of readDigits: a value with a shape, or a problem with value 0 and shape null.
     */
    public static final class Digits {
        public final double value;
        public final String shape;
        public final String problem;

        Digits(double value, String shape, String problem) {
            this.value = value;
            this.shape = shape;
            this.problem = problem;
        }

        static Digits of(double value, String shape) {
            return new Digits(value, shape, null);
        }

        static Digits problem(String problem) {
            return new Digits(0, null, problem);
        }
    }

    private static List<String> list(String... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /** The base list with more entries appended. */
    private static List<String> listPlus(List<String> base, String... more) {
        // Copies base, so the new list does not change with it.
        List<String> out = new ArrayList<>(base);
        out.addAll(Arrays.asList(more));
        return Collections.unmodifiableList(out);
    }

    /**
     * A '/' or '\' followed by a letter, at the start of the text or after any WS char, in either
     * case, as in "/give" or "ok \home".
     */
    private static final Pattern COMMAND = Pattern.compile(
        "(?:^|" + WS + ")[/\\\\][a-z]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * A section sign anywhere, or '&' followed by a hex digit or one of k to o and r, in either
     * case.
     */
    private static final Pattern COLOUR = Pattern.compile(
        "\u00A7|&[0-9a-fk-or]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Never instantiated; every member is static.
     */
    private OrderRules() {}
}
