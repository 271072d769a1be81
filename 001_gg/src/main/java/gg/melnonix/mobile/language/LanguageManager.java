package gg.melnonix.mobile.language;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.controls.ControlLayouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Applies the launcher's own language choice. Android's per-app locale lets the system manage it,
 * but devices without it (API < 33) need the resources swapped by hand.
 */
public final class LanguageManager {

    private static final String TAG = "ProjectsLanguage";
    public static final String KEY_CHOICE = "projects_language";

    // Legacy yes/no setting. Read once to write the equivalent choice above, then removed.
    private static final String KEY_FORCE_ENGLISH = "force_english";

    private static final String KEY_CONTROLS = "projects_language_controls";

    // What the launcher last wrote to the system per-app locale, so it only writes when the value
    // actually needs to change.
    private static final String KEY_APPLIED = "projects_language_applied";

    private LanguageManager() {}

    private static SharedPreferences prefs(Context context) {
        // Callers share one preferences file whatever context they pass. The given context is the
        // fallback when no application context exists yet.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static boolean storedLegacyEnglishChoice(SharedPreferences preferences) {
        // A legacy true is honoured only when no new-style choice was stored. An existing choice
        // always wins.
        return preferences.getBoolean(KEY_FORCE_ENGLISH, false) && !preferences.contains(KEY_CHOICE);
    }

    /** The chosen language. auto by default. */
    public static String choice(Context context) {
        SharedPreferences preferences = prefs(context);
        if (preferences.contains(KEY_FORCE_ENGLISH)) {
            // The legacy key is removed in every case, so this migration runs at most once.
            SharedPreferences.Editor editor = preferences.edit()
                    .remove(KEY_FORCE_ENGLISH);
            // The editor's pending changes are not visible before commit, so this still reads the
            // old legacy value.
            if (storedLegacyEnglishChoice(preferences)) editor.putString(KEY_CHOICE, AppLanguage.ENGLISH);
            // Synchronous, so the read below already sees the migrated choice.
            editor.commit();
        }
        return AppLanguage.normalizeChoice(preferences.getString(KEY_CHOICE, AppLanguage.AUTO));
    }

    /** Whether the player looks to be in Turkey, from the time zone and the carrier countries. */
    public static boolean inTurkey(Context context) {
        String networkCountry = null;
        String simCountry = null;
        try {
            // Telephony can be missing or throw. Either way the country values stay null and only
            // the time zone decides.
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                networkCountry = telephony.getNetworkCountryIso();
                simCountry = telephony.getSimCountryIso();
            }
        } catch (RuntimeException e) {
            // Only the time zone is then available.
            Log.i(TAG, "no telephony country: " + e);
        }
        return AppLanguage.inTurkey(TimeZone.getDefault().getID(), networkCountry, simCountry);
    }

    /** The languages the player ranks for their phone, most preferred first. */
    public static List<String> phoneLanguages(Context context) {
        List<String> languages = new ArrayList<>();
        LocaleList system = null;
        // On API 33 and up, LocaleManager gives the phone's languages without the launcher's own
        // per-app override mixed in.
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager localeManager = context.getSystemService(LocaleManager.class);
            if (localeManager != null) {
                system = localeManager.getSystemLocales();
            }
        }

        // This is the system configuration, not the app's, so a locale the launcher applied never
        // counts as the phone's preference.
        Configuration systemConfig = Resources.getSystem().getConfiguration();
        if (system == null && Build.VERSION.SDK_INT >= 24) {
            system = systemConfig.getLocales();
        }
        // The list can come back empty when no source yields a locale. Callers then treat the
        // phone as not preferring Turkish.
        if (system != null) {
            for (int i = 0; i < system.size(); i++) languages.add(system.get(i).toLanguageTag());
        } else if (systemConfig.locale != null) {
            languages.add(systemConfig.locale.toLanguageTag());
        }
        return languages;
    }

    /** The language the launcher actually shows, after the choice is resolved. */
    public static String effective(Context context) {
        return AppLanguage.resolve(choice(context), inTurkey(context), phoneLanguages(context));
    }

    public static boolean isTurkish(Context context) {
        return AppLanguage.TURKISH.equals(effective(context));
    }

    /** The locale for the effective language: the phone's own locale of that language when it has
     *  one, otherwise tr-TR or English. */
    public static Locale effectiveLocale(Context context) {
        String language = effective(context);
        // The phone's own locale keeps its region, for example tr-CY rather than tr-TR. The
        // defaults below are used only when no phone language matches.
        for (String tag : phoneLanguages(context)) {
            Locale locale = Locale.forLanguageTag(tag);
            if (language.equals(locale.getLanguage())) return locale;
        }
        return AppLanguage.TURKISH.equals(language) ? new Locale("tr", "TR") : Locale.ENGLISH;
    }

    /**
     * Rebuilds a context whose resources answer in the chosen language, or returns the given one when
     * it already does.
     */
    public static Context wrap(Context base) {
        try {
            Locale target = effectiveLocale(base);
            Configuration config = base.getResources().getConfiguration();
            // Only the language is compared, so a region difference alone never rebuilds the
            // context.
            if (sameLanguage(target, primary(config))) return base;

            Configuration localized = new Configuration(config);
            setLocale(localized, target);
            return base.createConfigurationContext(localized);
        } catch (RuntimeException e) {
            Log.w(TAG, "language not applied", e);
            return base;
        }
    }

    /**
     * Applies the chosen language: to the system per-app locale on API 33 and up, to the default
     * locale, and to the application resources below API 33. Then re-syncs the control layouts when
     * the effective language changed.
     */
    public static void apply(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // This runs before applyLocal because it may rewrite the stored choice from a
                // change made in the system settings, which applyLocal then reads.
                syncSystemLocale(context);
            } catch (RuntimeException e) {
                // A rejected per-app locale must not take the launcher down with it.
                Log.w(TAG, "app locale not set", e);
            }
        }
        applyLocal(context);
        markControlsForLanguage(context);
    }

    /** Only touches the default locale and the application's resources, without writing the system
     *  per-app locale. */
    public static void applyLocal(Context context) {
        try {
            Locale target = effectiveLocale(context);
            // Process-wide. Only replaced when the language differs, not just the region.
            if (!sameLanguage(target, Locale.getDefault())) Locale.setDefault(target);

            // On API 33 and up the per-app locale is left to the system, so the resources are not
            // swapped here.
            if (Build.VERSION.SDK_INT < 33) {
                updateResources(context.getApplicationContext(), target);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "language not applied", e);
        }
    }

    /** Whether the activity's resources are in another language than the effective one. Never true
     *  on API 33 and up. */
    public static boolean outdated(Activity activity) {
        // Always false on API 33 and up, so callers never recreate on these versions.
        if (Build.VERSION.SDK_INT >= 33) return false;
        try {
            return !sameLanguage(effectiveLocale(activity), primary(activity.getResources().getConfiguration()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Writes a new choice and makes it take effect. */
    public static void setChoice(Activity activity, String value) {
        // Captured before the write, so the comparison below sees the old and the new effective
        // language.
        String before = effective(activity);
        prefs(activity).edit().putString(KEY_CHOICE, AppLanguage.normalizeChoice(value)).commit();

        apply(activity);

        // Below API 33 the activity's resources keep the old language until it is recreated. Only
        // a real change triggers the recreate.
        if (!before.equals(effective(activity)) && Build.VERSION.SDK_INT < 33) {
            activity.recreate();
        }
    }

    /** Name of the automatic choice for the settings screen, naming the language it resolves to. */
    public static String autoLabel(Context context) {
        // Resolves AUTO whatever is stored, so the label names what automatic would pick right
        // now.
        boolean turkish = AppLanguage.TURKISH.equals(AppLanguage.resolve(AppLanguage.AUTO, inTurkey(context), phoneLanguages(context)));
        return context.getString(R.string.projects_language_auto,
                context.getString(turkish ? R.string.projects_language_turkish : R.string.projects_language_english));
    }

    /**
     * Remembers the language the control layouts were synced for and starts a background sync when
     * the effective language changed.
     */
    private static void markControlsForLanguage(Context context) {
        try {
            String effective = effective(context);
            SharedPreferences preferences = prefs(context);
            // The stored value is null on the first run, so the first call always starts a sync.
            if (effective.equals(preferences.getString(KEY_CONTROLS, null))) return;
            preferences.edit().putString(KEY_CONTROLS, effective).apply();
            ControlLayouts.syncInBackground(context.getApplicationContext());
        } catch (RuntimeException e) {
            Log.w(TAG, "controls not checked", e);
        }
    }

    private static void syncSystemLocale(Context context) {
        LocaleManager localeManager = context.getSystemService(LocaleManager.class);
        if (localeManager == null) return;

        SharedPreferences preferences = prefs(context);
        String systemLocale = localeManager.getApplicationLocales().toLanguageTags();
        String lastAppliedLocale = preferences.getString(KEY_APPLIED, null);
        // A system value that differs from the one the launcher last wrote was set outside the
        // launcher. With nothing recorded yet, any non-empty system value counts. Example: the
        // launcher wrote "" and the system now reports "tr", so the choice becomes tr.
        boolean manualSystemLocaleChanged = lastAppliedLocale != null
                ? !lastAppliedLocale.equals(systemLocale)
                : !systemLocale.isEmpty();
        if (manualSystemLocaleChanged) {
            // Committed synchronously so choice() on the next step reads it.
            preferences.edit().putString(KEY_CHOICE, AppLanguage.choiceFromSystem(systemLocale)).commit();
        }

        String selectedChoice = choice(context);
        List<String> phoneLanguages = phoneLanguages(context);
        String localeToApply = AppLanguage.localeToApply(selectedChoice,
                AppLanguage.resolve(selectedChoice, inTurkey(context), phoneLanguages), phoneLanguages);
        // The system is written only when the value differs.
        if (!localeToApply.equals(systemLocale)) {
            // An empty tag becomes an empty list, which clears the per-app override.
            localeManager.setApplicationLocales(localeToApply.isEmpty()
                    ? LocaleList.getEmptyLocaleList()
                    : LocaleList.forLanguageTags(localeToApply));
        }
        // Recording the value makes the next call see it as the launcher's own, not as a manual
        // change.
        if (!localeToApply.equals(lastAppliedLocale)) {
            preferences.edit().putString(KEY_APPLIED, localeToApply).commit();
        }
    }

    private static void updateResources(Context applicationContext, Locale target) {
        if (applicationContext == null) return;
        Resources resources = applicationContext.getResources();
        // Edits a copy. The live configuration changes only through updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        if (sameLanguage(target, primary(config))) return;
        setLocale(config, target);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static Locale primary(Configuration config) {
        if (Build.VERSION.SDK_INT >= 24) {
            // An empty locale list gives null, which sameLanguage never matches, so the locale is
            // then applied.
            return config.getLocales().isEmpty() ? null : config.getLocales().get(0);
        }
        return config.locale;
    }

    private static boolean sameLanguage(Locale target, Locale current) {
        return current != null && target.getLanguage().equals(current.getLanguage());
    }

    private static void setLocale(Configuration config, Locale target) {
        config.setLocale(target);
        if (Build.VERSION.SDK_INT >= 24) {
            // Sets both so the locale list and the single locale agree on API 24 and up.
            config.setLocales(new LocaleList(target));
        }
    }
}
