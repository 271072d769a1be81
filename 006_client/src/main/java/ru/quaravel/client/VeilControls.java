/*
 * Chooses which controls layout file to load and keeps the stored preset in step with it. prepare
 * first seeds the four layout files and rewrites any whose hash matches a listed packaged hash. It
 * then runs a migration guarded by the stored version, maps a missing preset from the legacy or
 * imported files, and finally resolves the stored preset to a file. Every return path of prepare
 * calls setPreset, which stores version 2 and a non-null preset, so the migration and the legacy
 * mapping stop applying once one call has completed.
 */
package ru.quaravel.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import ru.quaravel.installer.Payload;

final class VeilControls {
    /**
     * Preference key for the selected preset name; in this code it is written only through
     * setPreset.
     */
    static final String PRESET = "veil.controls.preset";
    /**
     * setPreset stores true here for the hybrid and joysticks presets; when it is true, prepare
     * skips the legacy-file mapping even if no preset is stored.
     */
    static final String SELECT_JOYSTICKS = "veil.controls.joysticks";
    static final String LEGACY = "QuaraVel.json", IMPORTED = "QuaraVel-controls.json";
    static final String BEDROCK = "QuaraVel-bedrock.json", HYBRID = "QuaraVel-hybrid.json", ORIGINAL = "QuaraVel-original.json", JOYSTICKS = "QuaraVel-joysticks.json";
    static final String BEDROCK_PRESET = "bedrock", HYBRID_PRESET = "hybrid", ORIGINAL_PRESET = "original", JOYSTICKS_PRESET = "joysticks", CUSTOM_PRESET = "custom";
    /**
     * Hashes of known layout contents, compared with Payload.hash of files on disk; a match means
     * the file is unedited.
     */
    static final String PACKAGED_ORIGINAL_58_SHA256 = "3b76254e55f40f2be50dabb64e55d0294330d1a6d736e29158b5af7936362696";
    static final String PACKAGED_ORIGINAL_SHA256 = "0565025680d73fb530706923daf7c89a4d0e3388b60c2f6961d20c7a42dfe5d1";
    static final String PACKAGED_HYBRID_SHA256 = "68025b3f26091916c668aec962ccfcaefc646a88f5f26e65ec5f79af5d0aeef3";
    static final String PACKAGED_JOYSTICKS_SHA256 = "69974518a5311892061f26f340824be250d3c8afe78b49f0050bc6ed14812a80";
    static final String OLD_ORIGINAL_SHA256 = "56a76e401e998caf00a55687ba82a619e69ccbd14311ef768fa6d7002519fa0e";
    static final String PREVIOUS_PACKAGED_ORIGINAL_SHA256 = "269732e2161890b2a40cd92e808e233fd4ae86737f00fae61fa8d2c36e600a55";
    static final String PREVIOUS_PACKAGED_HYBRID_SHA256 = "0685a28392077c43011a01c3af8b4e2fed9b25cc4f89264116b8faeda9287f25";
    static final String PREVIOUS_PACKAGED_JOYSTICKS_SHA256 = "fd574d15fb947c84df0eb191596bb1ffc4b9de63369f1d0bee946de248c0c131";
    static final String LEGACY_SHA256 = "f44a4a1c88ccfd0dd61649cb068cd255239edfca9f470c9c92b4f05d05eafcac";
    static final String LEGACY_LF_SHA256 = "df657bbedfcbca0a7dc93b81406844dfc63ef28f65932f53b1e254f697e12fcc";

    private VeilControls() {}

    /**
     * Returns the layout file to load. If seeding or hashing throws, the preferences may already
     * be partly updated.
     */
    static File prepare(Context context, File directory, SharedPreferences preferences) throws Exception {
        File bedrock = new File(directory, BEDROCK);
        File hybrid = new File(directory, HYBRID);
        File original = new File(directory, ORIGINAL);
        File joysticks = new File(directory, JOYSTICKS);
        VeilPreparation.seed(context, "veil/controls-bedrock.json", bedrock);
        VeilPreparation.seed(context, "veil/controls-hybrid.json", hybrid);
        VeilPreparation.seed(context, "veil/controls-original.json", original);
        VeilPreparation.seed(context, "veil/controls.json", joysticks);
        // Replace untouched copies of older packaged layouts with the current ones
        if (original.isFile() && (OLD_ORIGINAL_SHA256.equals(Payload.hash(original))
                || PREVIOUS_PACKAGED_ORIGINAL_SHA256.equals(Payload.hash(original))
                || PACKAGED_ORIGINAL_58_SHA256.equals(Payload.hash(original)))) {
            VeilPreparation.seed(context, "veil/controls-original.json", original, true);
        }
        if (hybrid.isFile() && PREVIOUS_PACKAGED_HYBRID_SHA256.equals(Payload.hash(hybrid)))
            VeilPreparation.seed(context, "veil/controls-hybrid.json", hybrid, true);
        if (joysticks.isFile() && PREVIOUS_PACKAGED_JOYSTICKS_SHA256.equals(Payload.hash(joysticks)))
            VeilPreparation.seed(context, "veil/controls.json", joysticks, true);
        String oldPreset = preferences.getString(PRESET, null);
        // A version below 2 means setPreset has never completed. Users still on an unedited
        // original, hybrid or joysticks file move to bedrock; edited files fail isStock and keep
        // their preset. Example: preset "hybrid" with a stock hybrid file returns bedrock and
        // stores "bedrock".
        if (preferences.getInt("veil.controls.version", 0) < 2) {
            if (ORIGINAL_PRESET.equals(oldPreset)
                    && isStock(original, PACKAGED_ORIGINAL_SHA256)) {
                setPreset(preferences, BEDROCK_PRESET);
                return bedrock;
            }
            if (HYBRID_PRESET.equals(oldPreset)
                    && isStock(hybrid, PACKAGED_HYBRID_SHA256)) {
                setPreset(preferences, BEDROCK_PRESET);
                return bedrock;
            }
            if (JOYSTICKS_PRESET.equals(oldPreset)
                    && isStock(joysticks, PACKAGED_JOYSTICKS_SHA256)) {
                setPreset(preferences, BEDROCK_PRESET);
                return bedrock;
            }
        }
        File legacy = new File(directory, LEGACY);
        File imported = new File(directory, IMPORTED);
        // An edited LEGACY file becomes custom. A stock LEGACY file gives way to an edited
        // IMPORTED file, or otherwise to bedrock. With no LEGACY file, an edited IMPORTED file is
        // custom and a stock one gives bedrock. With neither file, control falls through and
        // currentPreset supplies bedrock.
        if (preferences.getString(PRESET, null) == null && !preferences.getBoolean(SELECT_JOYSTICKS, false)) {
            String legacyHash = legacy.isFile() ? Payload.hash(legacy) : null;
            String importedHash = imported.isFile() ? Payload.hash(imported) : null;
            if (legacyHash != null) {
                if (isOriginal(legacyHash) || isLegacy(legacyHash)) {
                    if (importedHash != null && !isOriginal(importedHash)) {
                        setPreset(preferences, CUSTOM_PRESET);
                        return imported;
                    }
                    setPreset(preferences, BEDROCK_PRESET);
                    return bedrock;
                }
                setPreset(preferences, CUSTOM_PRESET);
                return legacy;
            }
            if (importedHash != null) {
                if (isOriginal(importedHash)) {
                    setPreset(preferences, BEDROCK_PRESET);
                    return bedrock;
                }
                setPreset(preferences, CUSTOM_PRESET);
                return imported;
            }
        }
        // currentPreset returns only one of the five known names, so this setPreset cannot throw.
        String preset = currentPreset(preferences);
        setPreset(preferences, preset);
        // Custom takes an edited legacy file first, then an edited imported file, then the stock
        // legacy layout. With none, it falls back to bedrock.
        if (CUSTOM_PRESET.equals(preset)) {
            if (legacy.isFile() && !isOriginal(Payload.hash(legacy)) && !isLegacy(Payload.hash(legacy)))
                return legacy;
            if (imported.isFile() && !isOriginal(Payload.hash(imported)))
                return imported;
            if (legacy.isFile() && isLegacy(Payload.hash(legacy)))
                return legacy;
            // None of the custom sources exists, so the "custom" value stored just above is
            // replaced by bedrock.
            setPreset(preferences, BEDROCK_PRESET);
            return bedrock;
        }
        if (BEDROCK_PRESET.equals(preset))
            return bedrock;
        if (ORIGINAL_PRESET.equals(preset))
            return original;
        if (JOYSTICKS_PRESET.equals(preset))
            return joysticks;
        // Only the hybrid preset reaches here, since currentPreset allows no other name.
        return hybrid;
    }

    /**
     * False when the file is missing, so a deleted layout never counts as stock.
     */
    private static boolean isStock(File file, String hash) throws Exception {
        return file.isFile() && hash.equals(Payload.hash(file));
    }

    /**
     * Also accepts the current packaged original hash, so a legacy or imported copy of the stock
     * original layout counts as unedited.
     */
    private static boolean isOriginal(String hash) {
        return OLD_ORIGINAL_SHA256.equals(hash)
                || PREVIOUS_PACKAGED_ORIGINAL_SHA256.equals(hash)
                || PACKAGED_ORIGINAL_58_SHA256.equals(hash)
                || PACKAGED_ORIGINAL_SHA256.equals(hash);
    }

    static boolean isLegacy(String hash) {
        return LEGACY_SHA256.equals(hash) || LEGACY_LF_SHA256.equals(hash);
    }

    /**
     * A missing or unknown stored value yields bedrock.
     */
    static String currentPreset(SharedPreferences preferences) {
        String preset = preferences.getString(PRESET, null);
        if (BEDROCK_PRESET.equals(preset) || HYBRID_PRESET.equals(preset)
                || ORIGINAL_PRESET.equals(preset) || JOYSTICKS_PRESET.equals(preset)
                || CUSTOM_PRESET.equals(preset))
            return preset;
        if (!preferences.getBoolean(SELECT_JOYSTICKS, false))
            preferences.getBoolean("veil.defaults", false);
        return BEDROCK_PRESET;
    }

    /**
     * Rejects unknown names before writing anything. The three values go out in one synchronous
     * commit, so the next prepare sees the preset, SELECT_JOYSTICKS and version 2 together.
     */
    static void setPreset(SharedPreferences preferences, String preset) {
        if (!BEDROCK_PRESET.equals(preset) && !HYBRID_PRESET.equals(preset)
                && !ORIGINAL_PRESET.equals(preset) && !JOYSTICKS_PRESET.equals(preset)
                && !CUSTOM_PRESET.equals(preset))
            throw new IllegalArgumentException("Unknown control preset");
        preferences.edit().putString(PRESET, preset)
                .putBoolean(SELECT_JOYSTICKS, HYBRID_PRESET.equals(preset) || JOYSTICKS_PRESET.equals(preset))
                .putInt("veil.controls.version", 2).commit();
    }
}
