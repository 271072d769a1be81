package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Chat links: finds links in chat text and checks them against the rules
 * table read from the configured {@link Source}.
 */
public final class ChatLinks {

    private static final Pattern LABEL = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
    private static final Pattern TLD = Pattern.compile("[a-z]{2,24}");
    /**
     * A phone number inside a link: 10 to 15 digits, optionally after a
     * plus, not part of a longer run of digits.
     */
    private static final Pattern PHONE_IN_LINK =
            Pattern.compile("(?:^|[^0-9])\\+?[0-9]{10,15}(?![0-9])");
    private static final String URL_SIGNS = "-._~:/?#[]@!$&'()*+,;=%";

    // Long s counts as s in an https scheme. In the scam form, dotted
    // capital I folds to i and capital I goes through dotless i, which is
    // then read as i as well.
    private static final char DOTLESS_SMALL_I = 0x0131;
    private static final char LONG_S = 0x017F;
    private static final char DOTTED_CAPITAL_I = 0x0130;

    private ChatLinks() {}

    /** Where the chat link rules table is read from. */
    public interface Source {
        /** The table JSON. A failure leaves the table unreadable. */
        InputStream open() throws IOException;
    }

    private static Source sSource;
    private static Table sTable;
    private static boolean sUnreadable;

    /** The link tables the next vetting call uses. */
    public static synchronized void setSource(Source source) {
        sSource = source;
        // Clearing the cached table and the unreadable flag makes the next call read the new
        // source.
        sTable = null;
        sUnreadable = false;
    }

    /** The version of the shipped/given tables, or 0 when not readable. */
    public static int rulesVersion() {
        Table table = table();
        return table == null ? 0 : table.version;
    }

    private static synchronized Table table() {
        // After a failed read there is no retry until setSource. With no source nothing is cached,
        // and each call tries again.
        if (sTable == null && !sUnreadable && sSource != null) {
            try (InputStream stream = sSource.open()) {
                sTable = new Table(JsonParser.parseReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                sUnreadable = true; // arbitrary untrusted JSON can throw anything
            }
        }
        return sTable;
    }

    /**
     * Every link in the text, in order. A scheme is http:// or https://
     * anywhere in the text as long as it does not continue a word (sHTTP
     * never links); capture runs until a character that cannot appear in a
     * link; trailing punctuation that reads as a sentence ending is trimmed
     * unless the link itself paired it.
     */
    public static List<Found> find(String text) {
        List<Found> links = new ArrayList<>();
        int i = 0;
        final int n = text.length();
        while (i < n) {
            int scheme = schemeAt(text, i);
            // A scheme that continues a letter or digit is skipped one char at a time.
            // codePointBefore reads a whole surrogate pair before i.
            if (scheme == 0 || i > 0 && letterOrNumber(text.codePointBefore(i))) {
                i++;
                continue;
            }
            int end = i + scheme;
            while (end < n) {
                int c = text.codePointAt(end);
                if (!urlChar(c)) break;
                end += Character.charCount(c);
            }
            String url = trimmed(text.substring(i, end));
            // trimmed never cuts into the scheme, so "://" is always present here.
            int schemeEnd = url.indexOf("://") + 3;
            String after = url.substring(schemeEnd);
            int split = -1;
            for (int j = 0; j < after.length() && split < 0; j++) {
                char c = after.charAt(j);
                if (c == '/' || c == '?' || c == '#') split = j;
            }
            String authority = split < 0 ? after : after.substring(0, split);
            String rest = split < 0 ? "" : after.substring(split);
            String s = url.substring(0, schemeEnd - 3).toLowerCase(Locale.ROOT);
            links.add(new Found(i, i + url.length(), url, s, authority, rest));
            // Scanning resumes after the untrimmed capture, so trimmed punctuation is not
            // rescanned. The link's end uses the trimmed length.
            i = end;
        }
        return links;
    }

    /** Match length of h t t p s :// or h t t p :// at i; 0 when neither. */
    private static int schemeAt(String text, int i) {
        if (i + 7 > text.length()) return 0;
        char c0 = text.charAt(i);
        char c1 = text.charAt(i + 1);
        char c2 = text.charAt(i + 2);
        char c3 = text.charAt(i + 3);
        if (lower(c0) != 'h' || lower(c1) != 't' || lower(c2) != 't' || lower(c3) != 'p') {
            return 0;
        }
        char c4 = text.charAt(i + 4);
        // Only ASCII letters fold in the first four positions. The fifth also takes long s.
        if ((c4 == 's' || c4 == 'S' || c4 == LONG_S) && text.startsWith("://", i + 5)) {
            return 8;
        }
        if (text.startsWith("://", i + 4)) return 7;
        return 0;
    }

    private static char lower(char c) {
        return c >= 'A' && c <= 'Z' ? (char) (c + 32) : c;
    }

    private static boolean urlChar(int c) {
        if (c < 0x80) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || URL_SIGNS.indexOf(c) >= 0;
        }
        // non-ASCII letters, numbers and marks are captured as part of the link
        return letterOrNumber(c) || ChatText.mark(c);
    }

    private static boolean letterOrNumber(int c) {
        int t = Character.getType(c);
        return t == Character.UPPERCASE_LETTER
                || t == Character.LOWERCASE_LETTER
                || t == Character.TITLECASE_LETTER
                || t == Character.MODIFIER_LETTER
                || t == Character.OTHER_LETTER
                || t == Character.DECIMAL_DIGIT_NUMBER
                || t == Character.LETTER_NUMBER
                || t == Character.OTHER_NUMBER;
    }

    /** Strip sentence punctuation the capture swallows; never a paired one. */
    private static String trimmed(String link) {
        for (;;) {
            int hostStart = link.indexOf("://") + 3;
            if (link.length() <= hostStart) return link;
            char c = link.charAt(link.length() - 1);
            if (caseEnding(link) > hostStart) {
                link = link.substring(0, caseEnding(link));
            } else if (".,;:!?'*".indexOf(c) >= 0) {
                link = link.substring(0, link.length() - 1);
            } else if (c == ')' && count(link, '(') < count(link, ')')) {
                link = link.substring(0, link.length() - 1);
            } else if (c == ']' && count(link, '[') < count(link, ']')) {
                link = link.substring(0, link.length() - 1);
            } else {
                return link;
            }
        }
    }

    /**
     * Where a possessive ending such as 's starts: the last apostrophe when
     * only letters follow it, or -1 when there is none or nothing follows it.
     */
    private static int caseEnding(String link) {
        int apostrophe = link.lastIndexOf('\'');
        if (apostrophe < 0 || apostrophe == link.length() - 1) return -1;
        for (int i = apostrophe + 1; i < link.length();) {
            int c = link.codePointAt(i);
            if (!letter(c)) return -1;
            i += Character.charCount(c);
        }
        return apostrophe;
    }

    private static boolean letter(int c) {
        int t = Character.getType(c);
        return t == Character.UPPERCASE_LETTER
                || t == Character.LOWERCASE_LETTER
                || t == Character.TITLECASE_LETTER
                || t == Character.MODIFIER_LETTER
                || t == Character.OTHER_LETTER;
    }

    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == c) n++;
        return n;
    }

    /** The same text with each link's span blanked out. */
    static String withoutLinks(String text, List<Found> links) {
        // Each link span becomes as many spaces as it has chars, so offsets in the result match
        // the text. Links must be in order and must not overlap, as find returns them.
        StringBuilder out = new StringBuilder(text.length());
        int at = 0;
        for (Found link : links) {
            out.append(text, at, link.start);
            for (int i = link.start; i < link.end; i++) out.append(' ');
            at = link.end;
        }
        out.append(text, at, text.length());
        return out.toString();
    }

    public static String hostOf(Found link) {
        String host = link.authority.toLowerCase(Locale.ROOT);
        // Only one trailing dot goes. The authority may still hold userinfo or a port, which
        // linkProblem rejects before it uses the host.
        return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    }

    /** A trusted domain plus any subdomain of it. Trusted only ever relaxes. */
    public static boolean trusted(String host, Lists lists) {
        return anyUnder(host, lists.trusted);
    }

    private static boolean under(String host, String domain) {
        // The dot keeps "badexample.com" from counting as under "example.com".
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static boolean anyUnder(String host, List<String> domains) {
        for (String domain : domains) if (under(host, domain)) return true;
        return false;
    }

    /**
     * An entry names a domain (subdomains included) or a domain and a path
     * under it; true when <host><rest> is in or under it.
     */
    static boolean entryNames(String entry, String host, String rest) {
        int slash = entry.indexOf('/');
        if (slash < 0) return under(host, entry);
        String path = entry.substring(slash).toLowerCase(Locale.ROOT);
        String link = rest.toLowerCase(Locale.ROOT);
        if (!under(host, entry.substring(0, slash)) || !link.startsWith(path)) return false;
        // an entry /forum/bad must not match /forum/bad-news
        return path.endsWith("/") || link.length() == path.length()
                || link.charAt(path.length()) == '/'
                || link.charAt(path.length()) == '?'
                || link.charAt(path.length()) == '#';
    }

    /** The rule this link breaks, or null. Order matters: the first rule that fails wins. */
    private static String linkProblem(Found link, Lists lists, Table table) {
        if (!link.scheme.equals("https")) return "http";
        String authority = link.authority;
        if (authority.indexOf('@') >= 0) return "credentials";
        int colon = authority.lastIndexOf(':');
        String hostPart = colon < 0 ? authority : authority.substring(0, colon);
        if (authority.startsWith("[") || digitsAndDots(hostPart)) return "ip";
        if (colon >= 0) return "port";

        String host = hostOf(link);
        // The -1 limit keeps empty labels, so "a..com" fails the label pattern as form. hostOf has
        // already dropped one trailing dot, so "example.com." passes, while "example.com.." keeps
        // an empty last label and fails.
        String[] labels = host.split("\\.", -1);
        boolean punycode = false;
        for (String label : labels) punycode |= label.startsWith("xn--");
        if (!printableAscii(host) || punycode) return "lookalike";

        // LABEL admits 1 to 63 characters of a-z, 0-9 and inner hyphens. The last label must be 2
        // to 24 letters, so a numeric last label is form.
        boolean ok = host.length() <= 253 && labels.length >= 2
                && TLD.matcher(labels[labels.length - 1]).matches();
        for (String label : labels) ok &= LABEL.matcher(label).matches();
        if (!ok) return "form";

        // Length counts code points of the trimmed url, so a non-ASCII character counts once.
        if (link.url.codePointCount(0, link.url.length()) > table.maxLength) return "long";
        if (anyUnder(host, table.shorteners)) return "shortener";
        if (anyUnder(host, table.grabbers)) return "grabber";

        if (table.adult.contains(labels[labels.length - 1])) return "adult";
        // Hosts on the trusted list skip only this brand check. The non-ASCII and punycode check
        // above applies to them too.
        if (!trusted(host, lists) && table.lookalike(host)) return "lookalike";
        // Phone numbers are searched after percent-decoding, so an escaped plus still counts. Only
        // messenger hosts are checked.
        if (anyUnder(host, table.messengers) && PHONE_IN_LINK.matcher(decoded(link.rest)).find()) {
            return "phone";
        }
        // Host and path go through scamForm together, so a phrase can run from the host into the
        // path.
        if (table.scammy(host + " " + decoded(link.rest))) return "scam";
        // beforeQuery runs before decoding, so an escaped ? or # stays in the path instead of
        // cutting it. Extensions are matched lowercased: "/dl/Setup.EXE" checks "exe".
        String[] segments = decoded(beforeQuery(link.rest)).toLowerCase(Locale.ROOT).split("/", -1);
        for (String segment : segments) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && table.files.contains(segment.substring(dot + 1))) return "file";
        }

        if (!lists.invites && table.discordInvite(host, link.rest)) return "invite";

        for (String entry : lists.blocked) if (entryNames(entry, host, link.rest)) return "blocked";
        return null;
    }

    private static boolean digitsAndDots(String host) {
        if (host.isEmpty()) return false;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) return false;
        }
        return true;
    }

    private static boolean printableAscii(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c < ' ' || c > '~') return false;
        }
        return true;
    }

    private static String beforeQuery(String rest) {
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '?' || c == '#') return rest.substring(0, i);
        }
        return rest;
    }

    /**
     * Strict percent-decoding: escapes are bytes, multi-byte sequences must
     * be valid UTF-8 (no overlongs, no surrogates, nothing past U+10FFFF),
     * and any malformed escape returns the text unchanged.
     */
    static String decoded(String text) {
        if (text.indexOf('%') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        final int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            int b0 = octet(text, i);
            // One bad escape returns the whole input undecoded, never a partial result.
            if (b0 < 0) return text;
            // i now sits on the escape's last hex digit. The loop's i++ moves past it, and each
            // continuation below adds 3 more.
            i += 2;
            if (b0 < 0x80) {
                out.append((char) b0);
                continue;
            }
            int extra;
            // 0xF8 and up start no UTF-8 sequence, and 0x80 to 0xBF are continuation bytes, which
            // cannot lead.
            if (b0 >= 0xF8) return text;
            else if (b0 >= 0xF0) extra = 4;
            else if (b0 >= 0xE0) extra = 3;
            else if (b0 >= 0xC0) extra = 2;
            else return text;
            // extra counts all bytes of the sequence, lead included. The mask keeps the lead's
            // payload bits: 0x1F for two bytes, 0x0F for three, 0x07 for four. For "%C3%A9": 0xC3
            // & 0x1F = 0x03, then 0x03 << 6 | (0xA9 & 0x3F) = 0xE9.
            int cp = b0 & (0xFF >> (extra + 1));
            for (int k = 1; k < extra; k++) {
                int b = i + 1 < n && text.charAt(i + 1) == '%' ? octet(text, i + 1) : -1;
                if (b < 0 || (b & 0xC0) != 0x80) return text;
                cp = cp << 6 | (b & 0x3F);
                i += 3;
            }
            // Overlong forms fail here. "%C0%AF" gives 0x2F, which is below 0x80, so the whole
            // text comes back unchanged.
            int minimum = extra == 2 ? 0x80 : extra == 3 ? 0x800 : 0x10000;
            if (cp < minimum || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) return text;
            out.appendCodePoint(cp);
        }
        return out.toString();
    }

    private static int octet(String text, int percent) {
        if (percent + 3 > text.length()) return -1;
        int hi = hex(text.charAt(percent + 1));
        int lo = hex(text.charAt(percent + 2));
        return hi < 0 || lo < 0 ? -1 : hi * 16 + lo;
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /** The letter a common digit or symbol substitution stands for; anything else as is. */
    private static int leet(int c) {
        switch (c) {
            case '0': return 'o';
            case '1': return 'i';
            case '3': return 'e';
            case '4': return 'a';
            case '5': return 's';
            case '7': return 't';
            case '@': return 'a';
            case '$': return 's';
            case '!': return 'i';
            default: return c;
        }
    }

    /**
     * Phrase-match form: case and accents folded, marks removed, common
     * digit and symbol substitutions read as letters, every other character
     * a space, runs of spaces collapsed, and one space at each end.
     */
    static String scamForm(String text) {
        // Example: "Fr33 N!tro" becomes " free nitro ". Digits with no letter reading, such as 2,
        // become spaces.
        String normal = Normalizer.normalize(
                text.replace(DOTTED_CAPITAL_I, 'i').replace('I', DOTLESS_SMALL_I)
                        .toLowerCase(Locale.ROOT),
                Normalizer.Form.NFKD);
        StringBuilder raw = new StringBuilder(normal.length());
        for (int i = 0; i < normal.length();) {
            int c = normal.codePointAt(i);
            i += Character.charCount(c);
            if (ChatText.mark(c)) continue;
            if (c == DOTLESS_SMALL_I) c = 'i';
            c = leet(c);
            raw.append(c >= 'a' && c <= 'z' ? (char) c : ' ');
        }
        return " " + SPACES.matcher(raw).replaceAll(" ").trim() + " ";
    }

    private static final Pattern SPACES = Pattern.compile(" +");

    /** Edit distance counting adjacent transpositions as one edit. */
    static int typoDistance(String a, String b) {
        // A transposed adjacent pair counts as one edit: "ab" to "ba" is 1. No substring is edited
        // twice.
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int best = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2)
                        && a.charAt(i - 2) == b.charAt(j - 1)) {
                    best = Math.min(best, d[i - 2][j - 2] + 1);
                }
                d[i][j] = best;
            }
        }
        return d[a.length()][b.length()];
    }

    /** The brand skeleton of a key under the current table; the key itself when there is none. */
    static String skeleton(String key) {
        Table table = table();
        return table == null ? key : table.skeleton(key);
    }

    /** Whether the host imitates a known brand; false when there is no table. */
    static boolean lookalike(String host) {
        Table table = table();
        return table != null && table.lookalike(host);
    }

    /** The verdict on a whole text, or null when there is no table. */
    static Check check(String text, Lists lists) {
        Table table = table();
        if (table == null) return null;
        List<Found> links = find(text);
        // Over the limit, the whole text fails with COUNT before any link is judged. messageLinks
        // instead fails only the links past the limit.
        if (links.size() > table.maxLinks) return new Check(false, Rule.COUNT, text);
        for (Found link : links) {
            String problem = linkProblem(link, lists, table);
            // A phone link ends the check at once, with the phone flag set and no rule. Links
            // after it are not judged, and the scam pass on the rest does not run.
            // Rule.of("phone") would be null, so this test must come before the next line.
            if ("phone".equals(problem)) return new Check(true, null, text);
            if (problem != null) return new Check(false, Rule.of(problem), text);
        }
        String rest = withoutLinks(text, links);
        // Scam phrases are searched in the text with links blanked, and only when there is a link.
        // A text with no links never fails here.
        if (!links.isEmpty() && table.scammy(rest)) return new Check(false, Rule.SCAM, text);
        // On a pass, rest is the blanked text. On a failure, Check carries the original text.
        return new Check(false, null, rest);
    }

    /** The prepared parts of one rules table. */
    private static final class Table {
        final int version;
        final int maxLinks;
        final int maxLength;
        final List<String> shorteners;
        final List<String> grabbers;
        final List<String> messengers;
        final Set<String> files;
        final Set<String> adult;

        final List<String[]> confusables = new ArrayList<>();
        final Set<String> secondLevel;
        final List<String> keys = new ArrayList<>();
        final List<String> official = new ArrayList<>();
        final List<String[]> officialLabels = new ArrayList<>();
        final int lureMax;
        final Set<String> lureWords = new HashSet<>();

        final List<String> scams = new ArrayList<>();
        final List<String> inviteHosts;
        final List<String> invitePaths;
        final List<String> studioTrusted;
        final List<String> studioBlocked;

        /**
         * Any missing or mis-shaped field throws, so a partly read table is never used.
         */
        Table(JsonObject root) {
            version = positive(root, "version");
            JsonObject limits = object(root, "limits");
            maxLinks = positive(limits, "links");
            maxLength = positive(limits, "length");
            shorteners = words(root, "shorteners");
            grabbers = words(root, "grabbers");
            messengers = words(object(root, "messengers"), "hosts");
            files = new HashSet<>(words(object(root, "files"), "extensions"));
            adult = new HashSet<>(words(object(root, "adult"), "tlds"));

            JsonObject lookalike = object(root, "lookalike");
            // Confusables must be loaded before brands and lures, because skeleton() reads them.
            // Keys and lure words are stored as skeletons so they compare directly with skeleton
            // labels.
            for (JsonElement element : array(lookalike, "confusables")) {
                JsonArray pair = element.getAsJsonArray();
                if (pair.size() != 2) throw new IllegalStateException("confusables");
                confusables.add(new String[] {word(pair.get(0)), word(pair.get(1))});
            }
            secondLevel = new HashSet<>(words(lookalike, "secondLevel"));
            for (JsonElement element : array(lookalike, "brands")) {
                for (String key : words(element.getAsJsonObject(), "keys")) {
                    keys.add(skeleton(key));
                }
                for (String domain : words(element.getAsJsonObject(), "official")) {
                    official.add(domain);
                    officialLabels.add(domain.split("\\.", -1));
                }
            }
            int longest = 0;
            for (String lure : words(lookalike, "lures")) {
                String skeleton = skeleton(lure);
                lureWords.add(skeleton);
                longest = Math.max(longest, skeleton.length());
            }
            lureMax = longest;

            for (String phrase : words(object(root, "scams"), "phrases")) {
                // Phrases are padded but not run through scamForm. Only lowercase a-z words with
                // single spaces can ever match. The padding makes the match whole-word, so " free
                // nitro " is not found in " carefree nitro ".
                scams.add(" " + phrase + " ");
            }

            JsonObject invites = object(root, "invites");
            inviteHosts = words(invites, "hosts");
            invitePaths = words(invites, "paths");

            JsonObject studio = object(root, "studio");
            studioTrusted = words(studio, "trusted");
            studioBlocked = words(studio, "blocked");
        }

        /** The brand skeleton: hyphens removed, then each confusable replaced in table order. */
        String skeleton(String key) {
            String text = key.replace("-", "");
            // Pairs apply in table order to the text as already changed, so a later pair also sees
            // what an earlier one produced.
            for (String[] pair : confusables) text = text.replace(pair[0], pair[1]);
            return text;
        }

        /** Whether the gap splits completely into known lure words. */
        boolean lures(String gap) {
            boolean[] reachable = new boolean[gap.length() + 1];
            reachable[0] = true;
            for (int i = 1; i <= gap.length(); i++) {
                // lureMax bounds how far back a word can start. With no lures it is 0, and only
                // the empty gap splits.
                for (int j = Math.max(0, i - lureMax); j < i && !reachable[i]; j++) {
                    reachable[i] = reachable[j] && lureWords.contains(gap.substring(j, i));
                }
            }
            return reachable[gap.length()];
        }

        /** The brand-carrying label: the second-level one, or the third under a known two-part suffix. */
        String mainLabel(String[] labels) {
            String second = labels.length >= 2 ? labels[labels.length - 2] : "";
            // A two-letter last label after a listed second level moves one label left:
            // "shop.example.co.uk", with "co" listed, gives "example". Fewer than two labels give
            // "".
            if (labels.length >= 3 && labels[labels.length - 1].length() == 2
                    && secondLevel.contains(second)) {
                return labels[labels.length - 3];
            }
            return second;
        }

        /** Whether the host imitates a known brand without being under one of its official domains. */
        boolean lookalike(String host) {
            if (anyUnder(host, official)) return false;
            String[] labels = host.split("\\.", -1);
            // an official domain appearing as labels before the end of the host
            for (String[] label : officialLabels) {
                boolean found = false;
                // The bound keeps the match off the host's end, so the official labels must be
                // followed by at least one more: "example.com.other.net" matches official
                // "example.com".
                for (int i = 0; i + label.length < labels.length && !found; i++) {
                    found = true;
                    for (int j = 0; j < label.length && found; j++) {
                        found = labels[i + j].equals(label[j]);
                    }
                }
                if (found) return true;
            }
            String label = skeleton(mainLabel(labels));
            for (String brand : keys) {
                if (label.equals(brand)) return true;
                // One-edit typos count only for keys of 6 or more chars, so "bigshpo" hits
                // "bigshop". The length test skips the quadratic distance when the lengths already
                // differ by more than one.
                if (brand.length() >= 6 && Math.abs(label.length() - brand.length()) <= 1
                        && typoDistance(label, brand) == 1) {
                    return true;
                }
                if (brand.length() < 5) continue;
                for (int start = label.indexOf(brand); start >= 0;
                        start = label.indexOf(brand, start + 1)) {
                    String before = label.substring(0, start);
                    String after = label.substring(start + brand.length());
                    // A key of 5 or more chars may sit inside the label with lure words around it.
                    // With lure "free", "freebigshop" hits key "bigshop". An empty side passes
                    // because an empty gap always splits. A label equal to the key is caught
                    // above.
                    if (before.length() + after.length() > 0 && lures(before) && lures(after)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Whether the text contains a known scam phrase. */
        boolean scammy(String covered) {
            String form = scamForm(covered);
            for (String phrase : scams) {
                if (form.contains(phrase)) return true;
            }
            return false;
        }

        /** Whether the link is on an invite host or under an invite path. */
        boolean discordInvite(String host, String rest) {
            if (anyUnder(host, inviteHosts)) return true;
            for (String path : invitePaths) {
                if (entryNames(path, host, rest)) return true;
            }
            return false;
        }

        private static JsonObject object(JsonObject parent, String key) {
            JsonElement element = parent.get(key);
            if (element == null || !element.isJsonObject()) {
                throw new IllegalStateException(key);
            }
            return element.getAsJsonObject();
        }

        private static JsonArray array(JsonObject parent, String key) {
            JsonElement element = parent.get(key);
            if (element == null || !element.isJsonArray()) {
                throw new IllegalStateException(key);
            }
            return element.getAsJsonArray();
        }

        private static int positive(JsonObject parent, String key) {
            JsonElement element = parent.get(key);
            if (element == null || !element.isJsonPrimitive()
                    || !element.getAsJsonPrimitive().isNumber()
                    || element.getAsInt() <= 0) {
                throw new IllegalStateException(key);
            }
            // Zero and negatives are rejected, so every limit is at least 1.
            return element.getAsInt();
        }

        private static List<String> words(JsonObject parent, String key) {
            List<String> words = new ArrayList<>();
            for (JsonElement element : array(parent, key)) words.add(word(element));
            return Collections.unmodifiableList(words);
        }

        private static String word(JsonElement element) {
            if (element == null || !element.isJsonPrimitive()
                    || !element.getAsJsonPrimitive().isString()) {
                throw new IllegalStateException("word");
            }
            return element.getAsString();
        }
    }

    /** Why a link does not pass; {@link #wire} is the lowercase name. */
    public enum Rule {
        OFF,
        FORM,
        COUNT,
        HTTP,
        CREDENTIALS,
        PORT,
        IP,
        LONG,
        SHORTENER,
        GRABBER,
        ADULT,
        LOOKALIKE,
        SCAM,
        FILE,
        INVITE,
        BLOCKED;

        public String wire() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The rule behind a wire name; null when it is none we know. */
        public static Rule of(String wire) {
            if (wire == null) return null;
            for (Rule rule : values()) if (rule.wire().equals(wire)) return rule;
            return null;
        }
    }

    /** One link and its verdict. */
    public static final class MessageLink {
        public final Found link;
        public final String host;
        /** Passed every rule. */
        public final boolean ok;
        /** Passed and on the trusted list. */
        public final boolean trusted;
        /** Set exactly when {@link #ok} is false. */
        public final Rule rule;

        MessageLink(Found link, String host, boolean ok, boolean trusted, Rule rule) {
            this.link = link;
            this.host = host;
            this.ok = ok;
            this.trusted = trusted;
            this.rule = rule;
        }
    }

    /** Every link in the text, judged; all fail with OFF when there are no lists or no table. */
    public static List<MessageLink> messageLinks(String text, Lists lists) {
        // Null lists leave the table unread, so every link fails with OFF.
        Table table = lists == null ? null : table();
        List<Found> found = find(text);
        List<MessageLink> links = new ArrayList<>(found.size());
        for (int i = 0; i < found.size(); i++) {
            Found link = found.get(i);
            String host = hostOf(link);
            String problem;
            if (table == null) problem = "off";
            // links past the table's limit fail with count
            else if (i >= table.maxLinks) problem = "count";
            else problem = linkProblem(link, lists, table);
            // Rule.of must know every problem string linkProblem returns. A string with no
            // matching constant gives a null rule here, and the link then counts as ok. "phone"
            // has no constant, so it is mapped to FORM first.
            Rule rule = problem == null ? null
                    : problem.equals("phone") ? Rule.FORM : Rule.of(problem);
            boolean ok = rule == null;
            // trusted is set only on links that passed.
            links.add(new MessageLink(link, host, ok, ok && trusted(host, lists), rule));
        }
        return links;
    }

    /** A studio's link settings: trusted and blocked entries and whether invite links pass. */
    public static final class Lists {
        /** The rules version these lists came with; 0 when unknown. */
        public final int rules;
        public final List<String> trusted;
        public final List<String> blocked;
        /** Whether invite links are allowed; true when not given. */
        public final boolean invites;

        public Lists(int rules, List<String> trusted, List<String> blocked, boolean invites) {
            this.rules = rules;
            // The lists are copied, so later changes to the caller's lists do not show here.
            this.trusted = Collections.unmodifiableList(new ArrayList<>(trusted));
            this.blocked = Collections.unmodifiableList(new ArrayList<>(blocked));
            this.invites = invites;
        }

        /** The settings read from JSON, judged as a unit; null when any part is shaped wrong. */
        public static Lists read(JsonObject root) {
            if (root == null) return null;
            try {
                JsonElement rules = given(root, "rules");
                JsonElement invites = given(root, "invites");
                if ((rules != null && (!rules.isJsonPrimitive()
                        || !rules.getAsJsonPrimitive().isNumber()))
                        || (invites != null && (!invites.isJsonPrimitive()
                        || !invites.getAsJsonPrimitive().isBoolean()))) {
                    return null;
                }
                List<String> trusted = entries(given(root, "trusted"));
                List<String> blocked = entries(given(root, "blocked"));
                if (trusted == null || blocked == null) return null;
                return new Lists(rules == null ? 0 : rules.getAsInt(), trusted, blocked,
                        invites == null || invites.getAsBoolean());
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * The table's studio lists and version with invites on, or empty
         * lists and version 0 when there is no table.
         */
        public static Lists defaults() {
            Table table = table();
            return table == null ? new Lists(0, Collections.emptyList(),
                    Collections.emptyList(), true)
                    : new Lists(table.version, table.studioTrusted, table.studioBlocked, true);
        }

        private static JsonElement given(JsonObject parent, String key) {
            JsonElement element = parent.get(key);
            return element == null || element.isJsonNull() ? null : element;
        }

        /** Null when shaped wrong; an absent field is empty. */
        private static List<String> entries(JsonElement element) {
            if (element == null) return Collections.emptyList();
            if (!element.isJsonArray()) return null;
            List<String> out = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                // One non-string item makes the whole settings read return null.
                if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) return null;
                out.add(item.getAsString());
            }
            return out;
        }
    }

    /** One link found in the text, exactly as it sits there. */
    public static final class Found {
        /**
         * start and end are char offsets into the text, with end after trimming, so
         * text.substring(start, end) equals url. scheme is lowercased; authority and rest keep
         * their case.
         */
        public final int start;
        public final int end;
        public final String url;
        public final String scheme;
        public final String authority;
        public final String rest;

        Found(int start, int end, String url, String scheme, String authority, String rest) {
            this.start = start;
            this.end = end;
            this.url = url;
            this.scheme = scheme;
            this.authority = authority;
            this.rest = rest;
        }
    }

    static final class Check {
        /**
         * phone is set when a messenger link carries a phone number. A null rule with phone false
         * means a pass.
         */
        final boolean phone;
        final Rule rule;
        final String rest;

        Check(boolean phone, Rule rule, String rest) {
            this.phone = phone;
            this.rule = rule;
            this.rest = rest;
        }
    }
}
