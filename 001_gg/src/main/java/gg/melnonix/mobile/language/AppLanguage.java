package gg.melnonix.mobile.language;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** How the launcher's language is chosen. Pure and Android-free. */
public final class AppLanguage {

    /** Follow the player's region and the phone's UI language. */
    public static final String AUTO = "auto";
    public static final String TURKISH = "tr";
    public static final String ENGLISH = "en";

    /** Time zones that count as being in Turkey. */
    static final Set<String> TURKEY_ZONES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Europe/Istanbul", "Asia/Istanbul", "Turkey", "Asia/Famagusta")));

    private AppLanguage() {}

    /** Reads a stored choice. Anything unrecognised is AUTO. */
    public static String normalizeChoice(String choice) {
        if (TURKISH.equals(choice) || ENGLISH.equals(choice)) return choice;
        return AUTO;
    }

    /** Whether the player is in Turkey, judged from the system time zone first, then the carrier
     *  countries. */
    public static boolean inTurkey(String timeZoneId, String networkCountryIso, String simCountryIso) {
        // Only an exact zone ID counts once surrounding spaces are trimmed. A Turkish zone settles
        // it before the carrier countries are read.
        if (timeZoneId != null && TURKEY_ZONES.contains(timeZoneId.trim())) return true;
        return isTurkey(networkCountryIso) || isTurkey(simCountryIso);
    }

    private static boolean isTurkey(String countryIso) {
        // Carrier ISO codes are compared ignoring case and spaces, so "TR" and " tr " both count.
        return countryIso != null && countryIso.trim().equalsIgnoreCase("tr");
    }

    /** Whether Turkish comes before English in the phone's languages. */
    public static boolean phonePrefersTurkish(List<String> phoneLanguages) {
        if (phoneLanguages == null) return false;
        // Only the first tag that is Turkish or English decides. Other languages are skipped:
        // ["de-DE", "tr-TR", "en-US"] gives true, ["en", "tr"] gives false, and an empty list
        // gives false.
        for (String tag : phoneLanguages) {
            String language = language(tag);
            if (TURKISH.equals(language)) return true;
            if (ENGLISH.equals(language)) return false;
        }
        return false;
    }

    /** An explicit choice wins. Automatic picks Turkish in Turkey or on a phone that prefers Turkish,
     *  English otherwise. */
    public static String resolve(String choice, boolean turkeyRegion, List<String> phoneLanguages) {
        String normalized = normalizeChoice(choice);
        if (!AUTO.equals(normalized)) return normalized;
        if (turkeyRegion) return TURKISH;
        if (phonePrefersTurkish(phoneLanguages)) return TURKISH;
        return ENGLISH;
    }

    /** The locale that should actually be written, from what the user asked and what resolve chose.
     *  An empty tag means "clear the override" and return to the phone's own UI language; in
     *  automatic mode that is the case when the resolved language already matches the phone's
     *  preference. */
    public static String localeToApply(String choice, String resolved, List<String> phoneLanguages) {
        if (AUTO.equals(normalizeChoice(choice))) {
            boolean phonePrefersTurkish = phonePrefersTurkish(phoneLanguages);
            // The override is cleared when the resolved language is Turkish and the phone prefers
            // Turkish, or when it is English and the phone does not prefer Turkish.
            if (TURKISH.equals(resolved) == phonePrefersTurkish) return "";
        }
        return resolved;
    }

    /** What the per-app system language says, translated back into a choice. */
    public static String choiceFromSystem(String appLocaleTagsCsv) {
        if (appLocaleTagsCsv == null || appLocaleTagsCsv.trim().isEmpty()) return AUTO;
        // Only the first tag counts, and any first language other than Turkish maps to English:
        // "tr-TR,en" gives tr, "de" gives en.
        return TURKISH.equals(language(appLocaleTagsCsv.split(",")[0])) ? TURKISH : ENGLISH;
    }

    /** The language part of a tag, in lower case. */
    static String language(String tag) {
        if (tag == null) return "";
        tag = tag.trim();
        int cut = tag.length();
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            // Either separator ends the language part, so "pt_BR" and "pt-BR" both give "pt". A
            // null or blank tag gives "".
            if (c == '-' || c == '_') { cut = i; break; }
        }
        return tag.substring(0, cut).toLowerCase(java.util.Locale.ROOT);
    }
}
