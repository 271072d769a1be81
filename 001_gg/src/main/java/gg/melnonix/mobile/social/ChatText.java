package gg.melnonix.mobile.social;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cleans chat lines for display and checks them for links, phone numbers
 * and banned words.
 */
public final class ChatText {

    public static final int COUNTER_FROM = 250;
    /** Maximum length of a chat line, in code points. */
    public static final int MAX = 300;
    /** Lines kept apart by {@code clean}; later ones are joined with spaces. */
    public static final int MAX_LINES = 5;

    /** Why a line must not be sent. */
    public enum Problem { NONE, EMPTY, TOO_LONG, LINK, PHONE, WORDS }

    /** The emoji whose presence in the folded text counts as a banned word. */
    private static final String MIDDLE_FINGER = new String(Character.toChars(0x1F595));

    /** Cyrillic and Greek letters folded to the Latin letters they look like. */
    private static final Map<Integer, Character> LOOK_ALIKES = new HashMap<Integer, Character>();
    static {
        int[] sources = { 0x0430, 0x0432, 0x0435, 0x043A, 0x043C, 0x043D, 0x043E,
                0x0440, 0x0441, 0x0442, 0x0443, 0x0445, 0x0455, 0x0456, 0x0458,
                0x0501, 0x04CF, 0x0261,
                0x03B1, 0x03B2, 0x03B5, 0x03B9, 0x03BA, 0x03BD,
                0x03BF, 0x03C1, 0x03C4, 0x03C5, 0x03C7, 0x03C9 };
        String targets = "abekmhopctyxsijdlgabeikvoptuxw";
        // sources and targets are parallel, 30 each. A shorter targets string fails class
        // initialisation.
        for (int i = 0; i < sources.length; i++) LOOK_ALIKES.put(sources[i], targets.charAt(i));
    }

    /** Small capital letters and their plain stand-ins. */
    private static final Map<Integer, String> SMALL_CAPITALS = new HashMap<Integer, String>();
    static {
        String[] capitals = { "a", "ae", "ae", "b", "c", "d", "d", "e", "e", "i", "j",
                "k", "l", "m", "n", "o", "o", "o", "o", "o", "oe", "ou", "o", "o", "p",
                "r", "r", "t", "u", "u", "u", "m", "v", "w", "z" };
        // Mapped by position from 0x1D00, 35 entries up to 0x1D22; inserting an entry shifts every
        // later one.
        for (int i = 0; i < capitals.length; i++) SMALL_CAPITALS.put(0x1D00 + i, capitals[i]);
        int[] known = { 0x0299, 0x0262, 0x029C, 0x026A, 0x029F, 0x0274, 0x0280,
                0x028F, 0xA730, 0xA7AF, 0xA731 };
        String cant = "bghilnryfqs";
        // known and cant are parallel, 11 each.
        for (int i = 0; i < known.length; i++) SMALL_CAPITALS.put(known[i], String.valueOf(cant.charAt(i)));
    }

    /** Zero digits of other scripts; the nine that follow each are read as 1 to 9. */
    private static final int[] DIGIT_ZEROS = { 0x0660, 0x06F0, 0x07C0, 0x0966,
            0x09E6, 0x0A66, 0x0E50, 0x1040, 0x17E0 };

    /** Words spelled in regional indicators that the flag-splitting form drops. */
    private static final Set<String> FLAG_WORDS = new HashSet<String>(Arrays.asList("aq", "shit", "cock"));

    /** Top-level domains that make a dotted name count as an address. */
    private static final Set<String> TLDS = new HashSet<String>(Arrays.asList("ac ad ae af ag ai al am ao aq ar as at au aw ax az ba bb bd be bf bg bh bi bj bm bn bo br bs bt bw by bz ca cc cd cf cg ch ci ck cl cm cn co cr cu cv cw cx cy cz de dj dk dm do dz ec ee eg er es et eu fi fj fk fm fo fr ga gd ge gf gg gh gi gl gm gn gp gq gr gs gt gu gw gy hk hm hn hr ht hu id ie il im in io iq ir is it je jm jo jp ke kg kh ki km kn kp kr kw ky kz la lb lc li lk lr ls lt lu lv ly ma mc md me mg mh mk ml mm mn mo mp mq mr ms mt mu mv mw mx my mz na nc ne nf ng ni nl no np nr nu nz om pa pe pf pg ph pk pl pm pn pr ps pt pw py qa re ro rs ru rw sa sb sc sd se sg sh si sk sl sm sn so sr ss st su sv sx sy sz tc td tf tg th tj tk tl tm tn to tr tt tv tw tz ua ug uk us uy uz va vc ve vg vi vn vu wf ws ye yt za zm zw com net org info biz xyz online site store shop app dev icu vip win bet pro top club live fun link click space website tech cloud email world life today news blog art lol game games porn sex xxx mobi name asia tel travel jobs cat edu gov mil int wiki fyi one plus best cool page rocks host press digital network software solutions agency studio design media social chat zone team center group global company services support systems tools city land red blue pink black green gold rest bond cfd sbs cyou monster quest buzz fit run gift gifts moe ink kim lat ltd mom pub uno vin wtf ninja guru town works zip mov stream tube video photo pics download free money cash shopping market trade bid loan casino poker cam dating date love sexy adult tattoo"
            .split(" ")));

    /** One domain label. */
    private static final String LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?";
    /**
     * Group 1 is the whole dotted name and group 2 its last label. The prefix consumes one
     * non-name character, and the lookahead stops a match inside a longer name.
     */
    private static final Pattern DOMAIN = Pattern.compile("(?:^|[^a-z0-9-])((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+([a-z]{2,24}))(?![a-z0-9-])");
    private static final Pattern IPV4 = Pattern.compile("(?:^|[^0-9.])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9.]*[0-9])");

    /** Scheme prefixes and {@code www.}. */
    private static final Pattern SCHEME = Pattern.compile("[a-z]{3,8}://|://|https?:|www\\.");
    private static final Pattern DISCORD = Pattern.compile("discord(?:app)?(?:gg|cominvite)|dscgg");

    /** The own domain and its subdomains are not counted as links. */
    private static final String OWN_DOMAIN = "ownsite.example";

    private static final char DOTLESS_SMALL_I = '\u0131';
    private static final char DOTTED_CAPITAL_I = '\u0130';
    private static final char FULL_STOP = '\u3002';

    private static final Pattern NOT_LETTER_OR_DIGIT = Pattern.compile("[^a-z0-9]");

    // -- dot disguises ---------------------------------------------------------------------
    private static final int ZWJ = 0x200D;
    private static final String WS = "[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]";

    /** Round and square symbols written in place of a dot. */
    private static final int[] DOT_EMOJI = { 0x26AB, 0x26AA, 0x1F534, 0x1F535, 0x1F7E0,
            0x1F7E1, 0x1F7E2, 0x1F7E3, 0x1F7E4, 0x1F518, 0x23FA, 0x25CF, 0x25CB, 0x25C9,
            0x25E6, 0x2981, 0x25AA, 0x25AB, 0x25FE, 0x25FD, 0x1F538, 0x1F539 };
    /**
     * Needs a letter or digit right before the symbol and one of the listed endings as a whole
     * word after it. Whitespace after the symbol is absorbed.
     */
    private static final Pattern EMOJI_DOT = Pattern.compile("(?<=[a-z0-9])(?:" + alternatives(DOT_EMOJI) + ")[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]*(?=(?:com|net|org|gg|io|co|me|tv|xyz|tk|ru|tr|app|dev|site|shop|store|online|live|link|info)(?![a-z0-9]))");
    private static final Pattern DOT_LOOKS = Pattern.compile("[\u00B7\u2022\u2219\u22C5]");
    private static final Pattern BRACKET_DOT = Pattern.compile("[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]*[(\\[\\{<][\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]*(?:\\.|dot|nokta)[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]*[)\\]\\}>][\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]*");
    /** The dot word counts only when a letter follows. */
    private static final Pattern WORD_DOT = Pattern.compile("[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]+(?:dot|nokta)[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]+(?=[a-z])");
    /**
     * Whitespace before the dot is required, so an ordinary sentence end such as "end. Next" is
     * left alone, while "name . com" becomes "name.com".
     */
    private static final Pattern SPACED_DOT = Pattern.compile("[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]+\\.[\\t\\n\\x0B\\f\\r\\x20\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}\\x{FEFF}]*(?=[a-z0-9])");

    /** Digit shapes of mobile, landline and international numbers. */
    private static final Pattern MOBILE = Pattern.compile("5[0-6][0-9]{8}");
    /**
     * 0, one of 2 to 4, then nine digits: 11 in all. LANDLINE and MOBILE use find, so they also
     * hit inside a longer digit run.
     */
    private static final Pattern LANDLINE = Pattern.compile("0[2-4][0-9]{9}");
    /**
     * Anchored, so the 00 must start the joined digit run, and the run needs at least 12 digits.
     */
    private static final Pattern INTERNATIONAL = Pattern.compile("^00[0-9]{10,}");

    /** Text and emoji presentation selectors. */
    private static boolean styleSelector(int c) {
        return c == 0xFE0E || c == 0xFE0F;
    }

    private ChatText() {}

    // -- cleaning ------------------------------------------------------------------------

    /**
     * Makes the shown line out of the raw string: invisible characters
     * dropped, line breaks unified, whitespace collapsed and empty lines
     * removed.
     */
    public static String clean(String raw) {
        // Null becomes empty, so verdict reports EMPTY.
        if (raw == null) return "";
        // NFC first, so a letter plus an accent composes into one code point and does not count
        // toward the two-mark cap.
        String s = Normalizer.normalize(raw, Normalizer.Form.NFC);

        // A code-point count never exceeds the UTF-16 length, so this array cannot overflow.
        int[] joined = new int[s.length()];
        int kept = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // CR, CRLF, NEL and line/paragraph separators become a newline.
            int keep = cp;
            // The LF of a CRLF is consumed here, so the pair gives one newline.
            if (cp == 13) { if (i < s.length() && s.charAt(i) == '\n') i++; keep = 10; }
            else if (cp == 133 || cp == 8232 || cp == 8233) keep = 10;
            // Tabs, vertical tabs and form feeds become spaces.
            else if (cp == 9 || cp == 11 || cp == 12) keep = ' ';
            // Newline is a control character and ZWJ a format character; both are exempt so later
            // steps can see them.
            if (keep != 10 && keep != ZWJ && invisible(keep)) continue;
            // Variation selectors other than the two style selectors are
            // dropped, and so are repeated style selectors.
            if (keep >= 0xFE00 && keep <= 0xFE0D) continue;
            if (keep >= 0xE0100 && keep <= 0xE01EF) continue;
            // Compares with the last kept code point, so any two adjacent style selectors keep
            // only the first.
            if (styleSelector(keep) && kept > 0 && styleSelector(joined[kept - 1])) continue;
            joined[kept++] = keep;
        }

        // A ZWJ stays only between two pictographs; combining marks are
        // capped at two in a row.
        StringBuilder contiguous = new StringBuilder(s.length());
        int markRun = 0;
        for (int i = 0; i < kept; i++) {
            int cp = joined[i];
            if (cp == ZWJ && !joinsEmoji(joined, kept, i)) continue;
            // A dropped ZWJ does not reset the count. Example: a letter with five marks keeps two.
            if (mark(cp)) { if (++markRun > 2) continue; } else markRun = 0;
            contiguous.appendCodePoint(cp);
        }

        // Whitespace collapses per line; empty lines go, and lines past the
        // limit are joined with spaces.
        List<String> paragraphs = new ArrayList<String>();
        // The -1 keeps trailing empty pieces; they collapse to empty and are skipped anyway.
        for (String line : contiguous.toString().split("\n", -1)) {
            String folded = collapsed(line);
            if (!folded.isEmpty()) paragraphs.add(folded);
        }
        StringBuilder seen = new StringBuilder(contiguous.length());
        for (int i = 0; i < paragraphs.size(); i++) {
            if (i > 0) seen.append(i < MAX_LINES ? '\n' : ' ');
            seen.append(paragraphs.get(i));
        }
        return seen.toString();
    }

    /**
     * Whether the ZWJ at {@code i} sits between two pictographs; emoji
     * presentation selectors and skin tones on the left are skipped.
     */
    private static boolean joinsEmoji(int[] cps, int kept, int i) {
        int left = i - 1;
        while (left >= 0) {
            int c = cps[left];
            // Only the left side skips emoji presentation selectors and skin tones U+1F3FB to
            // U+1F3FF; the right neighbour must itself be pictographic.
            if (c != 0xFE0F && (c < 0x1F3FB || c > 0x1F3FF)) break;
            --left;
        }
        // A ZWJ at either end, or preceded only by skipped characters, is not joining.
        if (left < 0 || i + 1 >= kept) return false;
        return EmojiRanges.pictographic(cps[left]) && EmojiRanges.pictographic(cps[i + 1]);
    }

    /** Every run of spaces collapsed to one space, ends dropped. */
    private static String collapsed(String line) {
        StringBuilder out = new StringBuilder(line.length());
        boolean gap = false;
        for (int i = 0; i < line.length(); ) {
            int c = line.codePointAt(i);
            i += Character.charCount(c);
            if (space(c)) { gap = true; continue; }
            // Leading spaces never reach the output, and a trailing gap is dropped because a space
            // is only written before a following character.
            if (gap && out.length() > 0) out.append(' ');
            gap = false;
            out.appendCodePoint(c);
        }
        return out.toString();
    }

    /**
     * Controls, format characters, private use, surrogates and the Hangul
     * fillers and blank Braille pattern.
     */
    private static boolean invisible(int c) {
        int t = Character.getType(c);
        return t == Character.FORMAT || t == Character.CONTROL
                || t == Character.SURROGATE
                || t == Character.PRIVATE_USE
                || c == 0x115F || c == 0x1160 || c == 0x3164 || c == 0xFFA0 || c == 0x2800;
    }

    /** Whether the code point is a combining mark. */
    static boolean mark(int c) {
        int t = Character.getType(c);
        return t == 6 || t == 8 || t == 7; // non-spacing, combining spacing, enclosing
    }

    /** Whether anything besides spaces, marks and ZWJs is left. */
    private static boolean shows(String s) {
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            if (c == ZWJ || space(c) || mark(c)) continue;
            return true;
        }
        return false;
    }

    /** Length in code points. */
    public static int length(String s) {
        return s.codePointCount(0, s.length());
    }

    // -- policy ---------------------------------------------------------------------

    /** Outcome of a check; {@code rule} is set only for link verdicts. */
    public static final class Verdict {
        public final Problem problem;
        public final ChatLinks.Rule rule; // null except for LINK verdicts

        public Verdict(Problem problem, ChatLinks.Rule rule) {
            this.problem = problem;
            this.rule = rule;
        }

        /** The problem name, followed by the rule's wire form when there is a rule. */
        @Override
        public String toString() {
            return rule == null ? problem.name() : problem.name() + " " + rule.wire();
        }
    }

    /** Full verdict for a raw line, using the link lists when given. */
    public static Verdict verdict(String raw, ChatLinks.Lists lists) {
        String shown = clean(raw);
        // Empty is decided before length. A line of only marks, spaces and ZWJs is EMPTY.
        if (!shows(shown)) return new Verdict(Problem.EMPTY, null);
        // Length is in code points of the cleaned line, so 300 emoji outside the BMP pass even
        // though they take 600 chars.
        if (length(shown) > MAX) return new Verdict(Problem.TOO_LONG, null);
        // Without lists the whole line gets the built-in link and phone checks.
        ChatLinks.Check linkCheck = lists == null ? null : ChatLinks.check(shown, lists);
        if (linkCheck == null) {
            String drawn = checkForm(shown);
            // Link is checked before phone, and both before words, so a line with several problems
            // reports the first. OFF marks the no-lists path and FORM the leftover path.
            if (looksLikeLink(drawn)) return new Verdict(Problem.LINK, ChatLinks.Rule.OFF);
            if (looksLikePhone(drawn)) return new Verdict(Problem.PHONE, null);
        } else if (linkCheck.phone) {
            return new Verdict(Problem.PHONE, null);
        } else if (linkCheck.rule != null) {
            return new Verdict(Problem.LINK, linkCheck.rule);
        } else {
            // What the link lists left over still gets the built-in checks.
            String drawn = checkForm(linkCheck.rest);
            if (looksLikeLink(drawn)) return new Verdict(Problem.LINK, ChatLinks.Rule.FORM);
            if (looksLikePhone(drawn)) return new Verdict(Problem.PHONE, null);
        }
        // Words are checked on the whole shown line, not just what the link lists left over.
        return new Verdict(usesWords(shown) ? Problem.WORDS : Problem.NONE, null);
    }

    public static Problem check(String raw) {
        return verdict(raw, null).problem;
    }

    /** Whether the folded text contains the banned emoji. */
    public static boolean usesWords(String raw) {
        return checkForm(raw).contains(MIDDLE_FINGER);
    }

    /** Plain letters or digits for enclosed and small-capital forms, or null. */
    private static String standIn(int c) {
        // Offset example: 0x1F150 - 0x1F0EF = 0x61, 'a'. The output is lowercase directly.
        if (c >= 0x1F150 && c <= 0x1F169) return String.valueOf((char) (c - 0x1F0EF)); // negative circled letters
        if (c >= 0x1F170 && c <= 0x1F189) return String.valueOf((char) (c - 0x1F10F)); // negative squared letters
        // Three sets of ten; 0x2780 gives (10 % 10) + 1 = 1.
        if (c >= 0x2776 && c <= 0x2793) return String.valueOf((c - 0x2776) % 10 + 1);   // dingbat circled 1-10
        if (c >= 0x24EB && c <= 0x24F4) return String.valueOf(c - 0x24E0);              // negative circled 11-20
        if (c >= 0x24F5 && c <= 0x24FE) return String.valueOf(c - 0x24F4);              // double circled 1-10
        if (c == 0x24FF || c == 0x1F10B || c == 0x1F10C) return "0";
        if (c == 0x1F51F) return "10";
        // Null when unmapped; the caller then tries the look-alike table.
        return SMALL_CAPITALS.get(c);
    }

    /**
     * The fold used by the checks: NFKC, Turkish I forms, lowercase, NFKD,
     * marks and format characters omitted, digits of other scripts, stand-ins
     * and look-alikes mapped to plain ones, and regional indicators read as
     * letters.
     */
    public static String checkForm(String s) {
        return checkForm(s, false);
    }

    /**
     * With {@code splitWhole}, a run of regional indicators that spells
     * one of the flag words becomes a space instead of letters.
     */
    public static String checkForm(String s, boolean splitWhole) {
        // Capital I forms fold the Turkish way: dotted to i, plain to dotless.
        String step1 = Normalizer.normalize(s, Normalizer.Form.NFKC);
        String kc = step1.replace(DOTTED_CAPITAL_I, 'i').replace('I', DOTLESS_SMALL_I).toLowerCase(Locale.ROOT);
        // NFKD after lowercasing splits accented letters into base plus marks. The mark drop below
        // then leaves the base letter, e.g. é becomes e.
        String kd = Normalizer.normalize(kc, Normalizer.Form.NFKD);

        StringBuilder out = new StringBuilder(kd.length());
        StringBuilder flags = new StringBuilder();
        for (int i = 0; i < kd.length(); ) {
            int c = kd.codePointAt(i);
            i += Character.charCount(c);
            int t = Character.getType(c);
            if (mark(c) || t == Character.FORMAT) continue; // marks and format characters are dropped
            // Regional indicators collect into a run of plain letters.
            if (c >= 0x1F1E6 && c <= 0x1F1FF) {
                // U+1F1E6 becomes 'a' and U+1F1FF becomes 'z'. Marks and format characters in
                // between are skipped above, so they do not break the run.
                flags.append((char) ('a' + (c - 0x1F1E6)));
                continue;
            }
            // Any other character ends the pending run before it is written.
            endFlags(out, flags, splitWhole);
            int digit = -1;
            // E.g. zero + 3 is written as '3'.
            for (int zero : DIGIT_ZEROS) if (c >= zero && c < zero + 10) { digit = c - zero; break; }
            if (digit >= 0) { out.append((char) ('0' + digit)); continue; }
            String special = standIn(c);
            Character look = special == null ? LOOK_ALIKES.get(c) : null;
            if (special != null) out.append(special);
            else if (look != null) out.append(look);
            else out.appendCodePoint(c);
        }
        // Flushes a run that reaches the end of the text.
        endFlags(out, flags, splitWhole);
        return out.toString();
    }

    private static void endFlags(StringBuilder out, StringBuilder flags, boolean whole) {
        if (flags.length() == 0) return;
        String word = flags.toString();
        // Only a run that equals a flag word exactly becomes a space; a longer run stays as
        // letters.
        out.append(whole && FLAG_WORDS.contains(word) ? " " : word);
        flags.setLength(0);
    }

    /** Regex alternation of the given code points. */
    private static String alternatives(int[] points) {
        StringBuilder source = new StringBuilder();
        for (int p : points) {
            if (source.length() > 0) source.append('|');
            source.appendCodePoint(p);
        }
        return source.toString();
    }

    // -- link check ----------------------------------------------------------------

    /** Turns disguised dots back into dots. */
    static String linkForm(String s) {
        s = s.replace(DOTLESS_SMALL_I, 'i').replace(FULL_STOP, '.');   // ideographic full stop reads as a dot
        s = EMOJI_DOT.matcher(s).replaceAll(".");
        s = DOT_LOOKS.matcher(s).replaceAll(".");
        s = BRACKET_DOT.matcher(s).replaceAll(".");
        s = WORD_DOT.matcher(s).replaceAll(".");
        return SPACED_DOT.matcher(s).replaceAll(".");
    }

    /**
     * Does the text contain anything addressable: a scheme, an IPv4
     * address, a Discord invite or a domain with a known TLD other than
     * the own domain.
     */
    public static boolean looksLikeLink(String raw) {
        // linkForm expects the lowercased, folded text, so checkForm must run first.
        String s = linkForm(checkForm(raw));
        // Schemes and raw IPv4 addresses.
        if (SCHEME.matcher(s).find() || IPV4.matcher(s).find()) return true;
        // Runs on the text with everything but a-z and 0-9 removed, so "discord.gg/x" becomes
        // "discordggx" and still matches.
        if (DISCORD.matcher(NOT_LETTER_OR_DIGIT.matcher(s).replaceAll("")).find()) return true;
        Matcher m = DOMAIN.matcher(s);
        while (m.find()) {
            String name = m.group(1), tld = m.group(2);
            // Only the exact own domain or a name ending in a dot plus it counts as own. A name
            // that merely ends in the same letters without that dot does not.
            boolean own = name.equals(OWN_DOMAIN) || name.endsWith("." + OWN_DOMAIN);
            // An own-domain match does not end the search; later names on the line are still
            // checked.
            if (TLDS.contains(tld) && !own) return true;
        }
        return false;
    }

    /** Characters allowed between the digits of a phone number. */
    private static boolean separator(int c) {
        return space(c) || ".-/()_,".indexOf(c) >= 0 || EmojiRanges.pictographic(c)
                || (c >= 0x1F3FB && c <= 0x1F3FF);
    }

    /** ASCII digit. */
    private static boolean digit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Is there a phone number in the text.
     *
     * <p>Digits split up by separators are read as one number. A number
     * starting with a plus counts with 10 to 16 digits; others count when
     * they match the international, mobile or landline shapes.
     */
    public static boolean looksLikePhone(String raw) {
        String s = checkForm(raw);
        for (int i = 0; i < s.length(); ) {
            int end = numberEnd(s, i);
            // No number starts here; step one code point, keeping surrogate pairs whole.
            if (end < 0) { i += Character.charCount(s.codePointAt(i)); continue; }
            String run = s.substring(i, end);
            StringBuilder joined = new StringBuilder(run.length());
            // Only ASCII digits are counted; checkForm has already mapped digits of other scripts.
            for (int k = 0; k < run.length(); k++) if (digit(run.charAt(k))) joined.append(run.charAt(k));
            if (joined.length() >= 10) {
                // A plus directly before the first digit allows 10 to 16 digits, e.g. "+ 12 345
                // 678 90" has 10 and counts.
                if (run.startsWith("+") && joined.length() <= 16) return true;
                if (INTERNATIONAL.matcher(joined).find() || MOBILE.matcher(joined).find()
                        || LANDLINE.matcher(joined).find()) return true;
            }
            // Skips the whole run, so positions inside a run that failed are not tried again.
            i = end;
        }
        return false;
    }

    /**
     * End (exclusive) of the last digit of a separated digit run starting
     * at i, or -1 when the run has fewer than two digits.
     */
    private static int numberEnd(String s, int i) {
        int n = s.length();
        // A plus counts only directly before the first digit.
        int start = s.charAt(i) == '+' ? i + 1 : i;
        if (start >= n || !digit(s.charAt(start))) return -1;
        int pos = start + 1;
        int end = -1;
        for (;;) {
            // At most three separators between two digits.
            int sep = 0;
            // Up to four separators are consumed; a fourth ends the run. "1 - 2" joins, "1 -- -2"
            // does not. Emoji and skin tones count as separators.
            while (pos < n && sep <= 3) {
                int c = s.codePointAt(pos);
                if (!separator(c)) break;
                ++sep; pos += Character.charCount(c);
            }
            // Returns the end of the last digit so far, or -1 when only one digit was seen.
            if (sep > 3 || pos >= n || !digit(s.charAt(pos))) return end;
            end = pos + 1;
            pos = end;
        }
    }

    private static boolean space(int i) {
        // Covers tab to CR, no-break spaces, the U+2000 to U+200A spaces and U+FEFF.
        return i == 32 || i >= 9 && i <= 13 || i == 160 || i == 5760 || i >= 8192 && i <= 8202 || i == 8232 || i == 8233
                || i == 8239 || i == 8287 || i == 12288 || i == 65279;
    }
}
