/*
 * Applies launch-time adjustments: adding a server join to the game arguments, writing first-run
 * options, copying default options and recording the launch. applyAutoJoin hands an address to
 * QuickPlay.withServer and keeps it in sJoinTarget only when the arguments actually changed.
 * seedOptions first runs the queued key fix once per process, resolves a parent version through
 * inheritsFrom, and gives FirstOptions.seed a callback that builds graphics lines through
 * phonePreset and PhoneGraphics. The profile checks compare the currentProfile preference with
 * ProjectsProfile.KEY.
 */
package gg.melnonix.mobile.launch;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.controls.KeyFixer;
import gg.melnonix.mobile.join.ProjectsProfile;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.GameVersion;
import gg.melnonix.mobile.social.GameWhere;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.utils.GLInfoUtils;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * Launch hooks. Every call here is best-effort and logs a failure instead
 * of stopping the game launching.
 */
public final class ProjectsLaunchHook {

    private static final String TAG = "ProjectsLaunchHook";

    /**
     * Volatile, so joinTarget on any thread sees the latest address written by applyAutoJoin.
     */
    private static volatile String sJoinTarget;

    private ProjectsLaunchHook() {}

    /**
     * The address spliced into the launch arguments. Null until a join has
     * been spliced in.
     */
    public static String joinTarget() {
        return sJoinTarget;
    }

    /**
     * Set before the profile check and the fix itself, so the fix is tried at most once per
     * process, even when the profile differs or the fix throws.
     */
    private static boolean sQueuedKeyFixChecked;

    /**
     * Joins a shared server when one was queued, otherwise the project
     * server for the Projects profile. The two never stack: the shared
     * address wins.
     */
    public static String[] applyAutoJoin(String[] args, JMinecraftVersionList.Version version) {
        try {
            // A version without an arguments block counts as lacking quick-play, so withServer
            // falls back to --server/--port.
            boolean quickPlay = QuickPlay.supportsQuickPlay(version.arguments == null ? null
                    : version.arguments.game);

            // Any non-null pending address returns from this branch, so the Projects server is
            // never added on top of a shared one.
            String shared = ConnectTarget.takePending(
                    LauncherPreferences.DEFAULT_PREF, System.currentTimeMillis());
            if (shared != null) {
                String[] spliced = QuickPlay.withServer(args, shared, quickPlay);
                // withServer returns the same array when it added nothing (invalid address or a
                // join already present), so this identity check records a target only for a real
                // splice.
                if (spliced != args) {
                    sJoinTarget = shared;
                }
                Log.i(TAG, "joining the server a friend shared");
                return spliced;
            }

            // A missing preference reads as an empty string, which never equals the Projects key.
            String profile = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
            if (!ProjectsProfile.KEY.equals(profile)) {
                return args;
            }
            String[] spliced = QuickPlay.withServer(args, QuickPlay.PROJECTS_SERVER, quickPlay);
            if (spliced != args) {
                sJoinTarget = QuickPlay.PROJECTS_SERVER;
            }
            Log.i(TAG, "auto-joining " + QuickPlay.PROJECTS_SERVER);
            return spliced;
        } catch (RuntimeException e) {
            Log.w(TAG, "auto-join skipped", e);
            return args;
        }
    }

    /**
     * Writes the phone-sized opening settings for the game version through
     * {@link FirstOptions#seed}, after applying any queued key fix. The
     * graphics preset matches the device's memory, cores and GPU.
     */
    public static void seedOptions(Context context, File gameDir, String gameVersion) {
        // Runs before the version check, so the key fix happens even when no version is given.
        applyQueuedKeyFix(context, gameDir);
        if (gameVersion == null || gameVersion.isEmpty()) {
            return;
        }
        try {
            List<File> jars = new ArrayList<>();
            // The version's own jar comes first and the parent's jar, if any, second.
            jars.add(clientJar(gameVersion));
            String inherits = inheritsFrom(gameVersion);
            String source = gameVersion;
            if (inherits != null) {
                // An inheriting version also uses its parent's client jar,
                // and the parent decides which options apply.
                jars.add(clientJar(inherits));
                source = inherits;
            }
            Context appContext = context.getApplicationContext();
            // The owned graphics keys come from the same source version that seeding uses, so they
            // match the lines PhoneGraphics writes for it.
            FirstOptions.Result result = FirstOptions.seed(gameDir, source, jars,
                    LanguageManager.isTurkish(context),
                    projectsKeys(context), PhoneGraphics.keys(source),
                    id -> phonePreset(appContext, id));
            // EXISTS is not logged, which keeps launches with an existing options file quiet.
            if (result != FirstOptions.Result.EXISTS) {
                Log.i(TAG, "first options for " + source + ": " + result);
            }
        } catch (Exception e) {
            Log.w(TAG, "first options skipped", e);
        }
    }

    /**
     * Applies queued key rebinds for the Projects profile, checked once per
     * process.
     */
    private static void applyQueuedKeyFix(Context context, File gameDir) {
        if (!sQueuedKeyFixChecked) {
            sQueuedKeyFixChecked = true;
            try {
                String profile = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
                if (!ProjectsProfile.KEY.equals(profile)) {
                    return;
                }
                KeyFixer.applyQueued(context, gameDir);
            } catch (RuntimeException e) {
                Log.w(TAG, "queued key fix skipped", e);
            }
        }
    }

    private static List<String> phonePreset(Context context, String gameVersion) {
        // Without the service, memory stays 0 and low-RAM false; PhoneGraphics.tier then treats
        // memory as unknown and never returns RICH.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long totalMem = 0;
        boolean lowRam = false;
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            totalMem = info.totalMem;
            lowRam = am.isLowRamDevice();
        }
        int cores = Runtime.getRuntime().availableProcessors();
        String renderer = null;
        try {
            // If GL info fails, the renderer stays null and the GPU counts as UNKNOWN.
            renderer = GLInfoUtils.getGlInfo().renderer;
        } catch (RuntimeException e) {
            Log.w(TAG, "GPU not known", e);
        }
        PhoneGraphics.Tier tier = PhoneGraphics.tier(totalMem, lowRam, cores, renderer);
        // Example log: "graphics preset BALANCED (5.6 GB, 8 cores, low RAM false, GPU adreno
        // 618)".
        Log.i(TAG, String.format(Locale.ROOT,
                "graphics preset %s (%.1f GB, %d cores, low RAM %s, GPU %s)",
                tier, totalMem / (double) (1024L * 1024 * 1024), cores, lowRam, renderer));
        return PhoneGraphics.lines(gameVersion, tier);
    }

    /**
     * Other profiles get an empty list, so no key bindings are seeded for them.
     */
    private static List<String> projectsKeys(Context context) {
        String profile = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        if (!ProjectsProfile.KEY.equals(profile)) {
            return new ArrayList<>();
        }
        try (InputStream in = context.getAssets().open("key-bindings.json")) {
            // The asset is read with a 65536-byte bound; a read or parse failure yields an empty
            // list instead of stopping seeding.
            String json = new String(AtomicFiles.readBounded(in, 65536),
                    StandardCharsets.UTF_8);
            return FirstOptions.keyLines(json);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "key table unavailable", e);
            return new ArrayList<>();
        }
    }

    /**
     * Copies the bundled default settings into a game directory that has no
     * options file yet, with the language in the form the game version
     * reads. Never overwrites an existing file.
     */
    public static void copyDefaultOptions(Context context, File gameDir, String gameVersion) {
        // Checked before the asset is opened, so an existing options file is left untouched and
        // nothing is read.
        File target = new File(gameDir, "options.txt");
        if (target.exists()) {
            return;
        }
        try {
            String options;
            try (InputStream in = context.getAssets().open("options.txt")) {
                options = new String(AtomicFiles.readBounded(in, 1024 * 1024),
                        StandardCharsets.UTF_8);
            }
            // mkdirs returns false when it cannot create the directory; the IOException then lands
            // in the catch below.
            if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
                throw new IOException("cannot create " + gameDir);
            }
            // As in seedOptions, an inheriting version takes its parent's form.
            String inherits = inheritsFrom(gameVersion);
            AtomicFiles.write(target,
                    FirstOptions.withLanguage(options, inherits != null ? inherits : gameVersion,
                            LanguageManager.isTurkish(context))
                            .getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "default options not copied", e);
        }
    }

    /** Notes the game version and records the launch with the installed Sodium jars. */
    public static void recordLaunch(Context context, MinecraftProfile minecraftProfile, String gameVersion) {
        try {
            // A null version skips inheritsFrom, which would otherwise build a path from "null".
            GameWhere.setVersion(GameVersion.vanilla(
                    gameVersion, gameVersion == null ? null : inheritsFrom(gameVersion)));
        } catch (RuntimeException e) {
            Log.w(TAG, "game version not noted", e);
        }
        // A separate try block, so a failure above still lets the launch be recorded.
        try {
            String profilePath = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
            File gameDir = Tools.getGameDirPath(minecraftProfile);
            // Sodium jars are looked up in the mods folder of the profile's game directory.
            List<String> mods = SodiumFallback.sodiumJarNames(new File(gameDir, "mods"));
            LaunchRecord record = new LaunchRecord(profilePath, gameDir.getAbsolutePath(),
                    Tools.LOCAL_RENDERER, gameVersion, mods, System.currentTimeMillis());
            // The renderer the profile asked for.
            record.profileRenderer = minecraftProfile.pojavRendererName;
            record.write(context);
            if (!mods.isEmpty()) {
                Log.i(TAG, "Sodium installed (" + mods.size() + " jars), renderer " + Tools.LOCAL_RENDERER);
            }
        } catch (RuntimeException | IOException e) {
            Log.w(TAG, "launch not recorded", e);
        }
    }

    /**
     * Example: "1.20.1" resolves to 1.20.1/1.20.1.jar under the versions home directory.
     */
    private static File clientJar(String version) {
        return new File(Tools.DIR_HOME_VERSION, version + File.separator + version + ".jar");
    }

    /** Parent version, if the json declares one that is not itself. */
    private static String inheritsFrom(String version) {
        // Reads the version json with a 16 MiB bound; any read or parse failure, or a non-object
        // root, means no parent.
        File json = new File(Tools.DIR_HOME_VERSION, version + File.separator + version + ".json");
        try {
            JsonElement parsed = JsonParser.parseString(new String(
                    AtomicFiles.read(json, 16L * 1024 * 1024),
                    StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonElement value = ((JsonObject) parsed).get("inheritsFrom");
            if (value == null || !value.isJsonPrimitive()) {
                return null;
            }
            String parent = value.getAsString();
            // An empty name or a version naming itself gives null, so a version never counts as
            // its own parent.
            return (parent.isEmpty() || parent.equals(version)) ? null : parent;
        } catch (Exception e) {
            return null;
        }
    }
}
