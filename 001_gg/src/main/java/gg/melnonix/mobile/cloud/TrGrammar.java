package gg.melnonix.mobile.cloud;

import java.util.Locale;

/**
 * Turkish case endings for dates, clock times and amounts, and numbers in words.
 *
 * <p>An ending follows the word as it is spoken: "20 Nisan'da", "2026'da" (iki bin yirmi altı),
 * "14:00'te" (on dört), "1.500'e" (bin beş yüz). The last vowel picks a or e, a voiceless last
 * consonant turns d into t, and a dative after a vowel takes y. Numbers and names keep an
 * apostrophe before the ending.
 */
public final class TrGrammar {

    private static final String[] MONTHS = {"Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran",
            "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"};

    private static final String[] TR_ONES = {"", "bir", "iki", "üç", "dört", "beş", "altı", "yedi", "sekiz", "dokuz"};
    private static final String[] TR_TENS = {"", "on", "yirmi", "otuz", "kırk", "elli", "altmış", "yetmiş", "seksen", "doksan"};
    private static final String[] TR_BIG = {"", "bin", "milyon", "milyar", "trilyon", "katrilyon", "kentilyon"};

    private static final String[] EN_ONES = {"", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
    private static final String[] EN_TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
    private static final String[] EN_BIG = {"", "thousand", "million", "billion", "trillion", "quadrillion", "quintillion"};

    private enum Case { LOCATIVE, ABLATIVE, DATIVE }

    private TrGrammar() {
    }

    /** "20 Nisan'da" (month 1..12). */
    public static String locativeDate(int day, int month) {
        return withEnding(day + " " + MONTHS[month - 1], MONTHS[month - 1], Case.LOCATIVE);
    }

    /** "20 Nisan 2026'da". */
    public static String locativeDate(int day, int month, int year) {
        return withEnding(day + " " + MONTHS[month - 1] + " " + year, words(year, "tr"), Case.LOCATIVE);
    }

    /** "20 Nisan'dan". */
    public static String ablativeDate(int day, int month) {
        return withEnding(day + " " + MONTHS[month - 1], MONTHS[month - 1], Case.ABLATIVE);
    }

    /** "20 Nisan 2026'dan". */
    public static String ablativeDate(int day, int month, int year) {
        return withEnding(day + " " + MONTHS[month - 1] + " " + year, words(year, "tr"), Case.ABLATIVE);
    }

    /** "20 Nisan'a". */
    public static String dativeDate(int day, int month) {
        return withEnding(day + " " + MONTHS[month - 1], MONTHS[month - 1], Case.DATIVE);
    }

    /** "14:30'da", "14:00'te" from "HH:mm". */
    public static String locativeTime(String hhmm) {
        return withEnding(hhmm, spokenClock(hhmm), Case.LOCATIVE);
    }

    /** "14:30'a", "06:00'ya" from "HH:mm". */
    public static String dativeTime(String hhmm) {
        return withEnding(hhmm, spokenClock(hhmm), Case.DATIVE);
    }

    /** An amount already written as text (e.g. "1.500") in the dative: "1.500'e". */
    public static String dative(String moneyText, long n) {
        return withEnding(moneyText, words(n, "tr"), Case.DATIVE);
    }

    /**
     * A whole number in words: "bin beş yüz" for tr, "one thousand five hundred" for any other
     * language.
     */
    public static String words(long n, String lang) {
        boolean tr = "tr".equals(lang);
        if (n == 0) return tr ? "sıfır" : "zero";
        // Long.MIN_VALUE has no positive twin; its digits are read from the unsigned string.
        String digits = n < 0 ? Long.toString(n).substring(1) : Long.toString(n);
        StringBuilder out = new StringBuilder(n < 0 ? (tr ? "eksi" : "minus") : "");
        int groups = (digits.length() + 2) / 3;
        for (int g = groups - 1; g >= 0; g--) {
            int end = digits.length() - g * 3;
            int value = Integer.parseInt(digits.substring(Math.max(0, end - 3), end));
            if (value == 0) continue;
            // Turkish says "bin", not "bir bin"; every other group keeps its "bir".
            String part = tr && g == 1 && value == 1 ? "" : (tr ? trHundreds(value) : enHundreds(value));
            append(out, part);
            append(out, tr ? TR_BIG[g] : EN_BIG[g]);
        }
        return out.toString();
    }

    private static String trHundreds(int value) {
        StringBuilder out = new StringBuilder();
        int hundreds = value / 100;
        // "yüz", "iki yüz": one hundred is never "bir yüz".
        if (hundreds > 0) append(out, (hundreds > 1 ? TR_ONES[hundreds] + " " : "") + "yüz");
        append(out, TR_TENS[value / 10 % 10]);
        append(out, TR_ONES[value % 10]);
        return out.toString();
    }

    private static String enHundreds(int value) {
        StringBuilder out = new StringBuilder();
        if (value >= 100) append(out, EN_ONES[value / 100] + " hundred");
        int rest = value % 100;
        if (rest >= 20) {
            append(out, EN_TENS[rest / 10] + (rest % 10 > 0 ? "-" + EN_ONES[rest % 10] : ""));
        } else {
            append(out, EN_ONES[rest]);
        }
        return out.toString();
    }

    private static void append(StringBuilder out, String word) {
        if (word.isEmpty()) return;
        if (out.length() > 0) out.append(' ');
        out.append(word);
    }

    /** "14:30" is spoken by its minutes (otuz), "14:00" by its hour (on dört). */
    private static String spokenClock(String hhmm) {
        int colon = hhmm.indexOf(':');
        if (colon < 0) colon = hhmm.indexOf('.');
        try {
            int hour = Integer.parseInt(hhmm.substring(0, colon).trim());
            int minute = Integer.parseInt(hhmm.substring(colon + 1).trim());
            return words(minute == 0 ? hour : minute, "tr");
        } catch (RuntimeException notAClock) {
            // Text that is no clock time is spoken as written.
            return hhmm;
        }
    }

    private static String withEnding(String written, String spoken, Case c) {
        return written + "'" + ending(spoken, c);
    }

    private static String ending(String spoken, Case c) {
        String word = spoken.trim().toLowerCase(new Locale("tr", "TR"));
        char vowel = 'a';
        for (int i = word.length() - 1; i >= 0; i--) {
            char ch = word.charAt(i);
            if ("aıou".indexOf(ch) >= 0) { vowel = 'a'; break; }
            if ("eiöü".indexOf(ch) >= 0) { vowel = 'e'; break; }
        }
        char last = word.isEmpty() ? 'a' : word.charAt(word.length() - 1);
        boolean endsInVowel = "aıoueiöü".indexOf(last) >= 0;
        boolean voiceless = "fstkçşhp".indexOf(last) >= 0;
        switch (c) {
            case LOCATIVE:
                return (voiceless ? "t" : "d") + vowel;
            case ABLATIVE:
                return (voiceless ? "t" : "d") + vowel + "n";
            default:
                return (endsInVowel ? "y" : "") + vowel;
        }
    }
}
