/*
 * Static helpers built on folder paths that initContextConstants must set before any other member
 * reads them. A launch runs launchMinecraft → getVersionInfo (merges inherited jsons) →
 * pickRuntime → getGameDirPath → getMinecraftArgs → getJavaArgs (generateLaunchClasspath,
 * plainArguments) → JREUtils.launchJavaVM. LOCAL_RENDERER and the two LANNOVAN lists are shared
 * static state: launchMinecraft sets LOCAL_RENDERER, and getJavaArgs reads all three. Dialog
 * helpers move to the main thread through MAIN_HANDLER when called from elsewhere.
 */
package net.telvira.pojavlaunch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.multirt.Runtime;
import gg.melnonix.mobile.accounts.OfflineAccounts;
import gg.melnonix.mobile.launch.ProjectsLaunchHook;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.utils.JREUtils;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/** Folders, files, dialogs, navigation and the game's command line. */
public final class Tools {
    /**
     * Posts work to the UI thread; showError and the Microsoft sign-in use it to reach views from
     * background threads.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Pretty printing only shapes JSON that is written; parsing with this instance is unaffected.
     */
    public static final Gson GLOBAL_GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String APP_NAME = "Projects";

    /**
     * Parent of the app's files folder, so the app's private data root; null until
     * initContextConstants runs.
     */
    public static String DIR_DATA;
    /** The game home: latestlog.txt, control layouts, instances. */
    public static String DIR_GAME_HOME;
    /** .minecraft inside the game home. */
    public static String DIR_GAME_NEW;
    public static String DIR_HOME_VERSION;
    public static String DIR_HOME_LIBRARY;
    public static String ASSETS_PATH;
    public static String DIR_ACCOUNT_NEW;
    public static String CTRLMAP_PATH;
    public static String CTRLDEF_FILE;
    public static String GAME_PROFILES_FILE;
    public static String MULTIRT_HOME;
    public static String NATIVE_LIB_DIR;
    /**
     * Put into both java.library.path and org.lwjgl.librarypath by getJavaArgs.
     */
    public static String lwjglNativesDir;
    public static File DIR_CACHE;
    /** Renderer of the current launch. */
    public static String LOCAL_RENDERER;
    /** Extra game and JVM arguments the 005 front screen hands to the next launch. */
    public static List<String> LANNOVAN_EXTRA_GAME_ARGS = new ArrayList<>();
    /**
     * getJavaArgs only reads these lists and never clears them, so entries stay for every later
     * launch in this process until the caller empties them.
     */
    public static List<String> LANNOVAN_EXTRA_JVM_ARGS = new ArrayList<>();

    private Tools() {}

    public static void initContextConstants(Context context) {
        // DIR_DATA and DIR_GAME_HOME are set first because every later path is built from one of
        // them.
        DIR_DATA = context.getFilesDir().getParent();
        File external = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable, so the game home
        // falls back to internal storage.
        DIR_GAME_HOME = (external != null ? external : context.getFilesDir()).getAbsolutePath();
        DIR_GAME_NEW = DIR_GAME_HOME + "/.minecraft";
        DIR_HOME_VERSION = DIR_GAME_NEW + "/versions";
        DIR_HOME_LIBRARY = DIR_GAME_NEW + "/libraries";
        ASSETS_PATH = DIR_GAME_NEW + "/assets";
        DIR_ACCOUNT_NEW = DIR_DATA + "/accounts";
        CTRLMAP_PATH = DIR_GAME_HOME + "/controlmap";
        CTRLDEF_FILE = CTRLMAP_PATH + "/default.json";
        GAME_PROFILES_FILE = DIR_GAME_NEW + "/launcher_profiles.json";
        MULTIRT_HOME = DIR_DATA + "/runtimes";
        NATIVE_LIB_DIR = context.getApplicationInfo().nativeLibraryDir;
        lwjglNativesDir = DIR_DATA + "/lwjgl";
        DIR_CACHE = context.getCacheDir();
        // Only these five folders are created here; mkdirs failures are ignored, and later writes
        // surface them as IOExceptions.
        for (String dir : new String[]{DIR_GAME_NEW, DIR_HOME_VERSION, DIR_ACCOUNT_NEW, CTRLMAP_PATH, MULTIRT_HOME}) {
            new File(dir).mkdirs();
        }
    }

    // --- files ---

    public static String read(InputStream in) throws IOException {
        // Collects every byte before decoding, so a UTF-8 character split across two 8192-byte
        // reads still decodes correctly; the stream is not closed here, while the File overload
        // closes its own.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    public static String read(String path) throws IOException {
        return read(new File(path));
    }

    /**
     * Creates missing parent folders first; an existing file is truncated and overwritten.
     */
    public static void write(String path, String content) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String getRandomProfileKey() {
        return UUID.randomUUID().toString();
    }

    /** The profile's game folder; a relative one ("./custom_instances/x") lies in the game home. */
    public static File getGameDirPath(MinecraftProfile profile) {
        // Examples: null or "" gives .minecraft; "./custom_instances/x" gives <game
        // home>/custom_instances/x; "mods" (relative, no "./") also lands in the game home; an
        // absolute path is kept as given.
        String dir = profile == null ? null : profile.gameDir;
        if (dir == null || dir.isEmpty()) return new File(DIR_GAME_NEW);
        if (dir.startsWith("./")) return new File(DIR_GAME_HOME, dir.substring(2));
        File file = new File(dir);
        return file.isAbsolute() ? file : new File(DIR_GAME_HOME, dir);
    }

    // --- device ---

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info;
    }

    /** Total memory in MB. */
    public static int getTotalDeviceMemory(Context context) {
        // 1048576 bytes per MB, so 4294967296 bytes gives 4096; the integer division drops any
        // remainder.
        return (int) (memoryInfo(context).totalMem / 1048576L);
    }

    /** Available memory in MB. */
    public static int getFreeDeviceMemory(Context context) {
        return (int) (memoryInfo(context).availMem / 1048576L);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // Returns false when there is no usable capability set or no internet capability; it does
        // not check that the network has been validated.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Ends this process (the game's JVM cannot start twice in one process). */
    public static void fullyExit() {
        // Kills this process at once, with no activity teardown and no flushing of state.
        Process.killProcess(Process.myPid());
    }

    // --- notifications, dialogs ---

    public static void buildNotificationChannel(Context context) {
        // Notification channels exist only from Android O; on older versions notifications need
        // none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.notif_channel_id),
                context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static void dialog(Context context, CharSequence title, CharSequence message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showError(Context context, Throwable e) {
        // Exceptions without a message, such as many NullPointerExceptions, fall back to toString
        // so the dialog is never empty.
        showError(context, e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    public static void showError(Context context, String message, Throwable e) {
        Log.e("Tools", message, e);
        // The stack trace is built when the dialog is shown; with a null throwable, "show more"
        // opens an empty dialog.
        Runnable show = () -> {
            StringWriter trace = new StringWriter();
            if (e != null) e.printStackTrace(new PrintWriter(trace));
            new AlertDialog.Builder(context).setTitle(R.string.global_error).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.error_show_more,
                            (d, w) -> dialog(context, context.getString(R.string.global_error), trace.toString()))
                    .show();
        };
        // Dialogs must be built on the main thread, so calls from other threads are posted; the
        // context must still be able to host a dialog when the post runs.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run(); else MAIN_HANDLER.post(show);
    }

    /** Asks whether to end the game's process now. */
    public static void dialogForceClose(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.mcn_exit_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> fullyExit())
                .show();
    }

    /** Sends latestlog.txt to another app. */
    public static void shareLog(Context context) {
        String log;
        try {
            // Reads the whole log into memory and sends it as EXTRA_TEXT rather than as a file.
            log = read(new File(DIR_GAME_HOME, "latestlog.txt"));
        } catch (IOException e) {
            showError(context, e);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, log);
        context.startActivity(Intent.createChooser(send, "latestlog.txt"));
    }

    // --- navigation in LauncherActivity's fragment container ---

    /** Shows the fragment in the launcher's container under its tag, on the back stack under its class name (what SocialUi.leave pops). */
    public static void swapFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass,
                                    String tag, Bundle bundle) {
        // replace swaps out the current fragment, and the back-stack name is the class name so
        // that a pop by that name returns to the screen below it.
        activity.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container_fragment, fragmentClass, bundle, tag)
                .addToBackStack(fragmentClass.getName())
                .commit();
    }

    /** Pops every fragment above the main menu. */
    public static void backToMainMenu(FragmentActivity activity) {
        // A null name with INCLUSIVE pops every back-stack entry, leaving whatever the container
        // held before the first swapFragment; the pop runs asynchronously.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // --- the game's command line ---

    /** The version json of that id, merged with the one it inherits from. */
    public static JMinecraftVersionList.Version getVersionInfo(String versionId) {
        try {
            JMinecraftVersionList.Version version = GLOBAL_GSON.fromJson(
                    read(DIR_HOME_VERSION + "/" + versionId + "/" + versionId + ".json"),
                    JMinecraftVersionList.Version.class);
            // A version with no parent, or one naming itself, is returned as read; otherwise the
            // parent is merged in recursively, so a chain of parents merges from its root
            // downward.
            if (version.inheritsFrom == null || version.inheritsFrom.equals(version.id)) return version;
            JMinecraftVersionList.Version parent = getVersionInfo(version.inheritsFrom);
            if (version.mainClass == null) version.mainClass = parent.mainClass;
            if (version.assetIndex == null) version.assetIndex = parent.assetIndex;
            if (version.assets == null) version.assets = parent.assets;
            if (version.javaVersion == null) version.javaVersion = parent.javaVersion;
            if (version.downloads == null) version.downloads = parent.downloads;
            if (version.minecraftArguments == null) version.minecraftArguments = parent.minecraftArguments;
            // The child's libraries come first, which makes them the entries
            // generateLaunchClasspath keeps when a group:artifact appears twice.
            version.libraries = concat(version.libraries, parent.libraries);
            if (parent.arguments != null) {
                if (version.arguments == null) version.arguments = new JMinecraftVersionList.Arguments();
                // For arguments, the parent's come first and the child's are appended, so the
                // child's game arguments follow the parent's.
                version.arguments.game = concat(parent.arguments.game, version.arguments.game);
                version.arguments.jvm = concat(parent.arguments.jvm, version.arguments.jvm);
            }
            return version;
        } catch (IOException e) {
            // A missing parent json throws from the inner call, so its message names the parent's
            // id, not this one.
            throw new RuntimeException("version " + versionId + " is not installed", e);
        }
    }

    @SafeVarargs
    private static <T> T[] concat(T[] first, T... second) {
        // If either side is null the other array is returned as-is, not copied; if both are null
        // the result is null.
        if (first == null) return second;
        if (second == null) return first;
        T[] all = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /** The library jar's path below the libraries folder, from its download entry or its maven name. */
    public static String libraryPath(JMinecraftVersionList.Library library) {
        if (library.downloads != null && library.downloads.artifact != null && library.downloads.artifact.path != null) {
            return library.downloads.artifact.path;
        }
        // Maven name example: "org.lwjgl:lwjgl:3.3.1" gives
        // "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1.jar"; any fourth part is ignored, and fewer than
        // three parts fail with an index exception.
        String[] parts = library.name.split(":");
        return parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + parts[1] + "-" + parts[2] + ".jar";
    }

    /** The libraries and then the client jar of the version (the parent's jar when it inherits one). */
    public static String generateLaunchClasspath(JMinecraftVersionList.Version version, String versionId) {
        // Insertion order is kept, so the classpath follows the library list order.
        Map<String, String> jars = new LinkedHashMap<>();
        if (version.libraries != null) {
            for (JMinecraftVersionList.Library library : version.libraries) {
                if (library == null || library.name == null) continue;
                // The key leaves out the version, so of two versions of the same group:artifact,
                // the first one listed is kept.
                String[] parts = library.name.split(":");
                // a later entry of the same library (the child's) wins
                jars.putIfAbsent(parts[0] + ":" + parts[1], DIR_HOME_LIBRARY + "/" + libraryPath(library));
            }
        }
        String jarId = versionId;
        File own = new File(DIR_HOME_VERSION, versionId + "/" + versionId + ".jar");
        // When this version has no jar of its own, its raw, unmerged json is read again to use the
        // parent's jar; only one level of inheritance is followed.
        if (!own.isFile()) {
            try {
                JMinecraftVersionList.Version raw = GLOBAL_GSON.fromJson(
                        read(DIR_HOME_VERSION + "/" + versionId + "/" + versionId + ".json"),
                        JMinecraftVersionList.Version.class);
                if (raw.inheritsFrom != null) jarId = raw.inheritsFrom;
            } catch (IOException ignored) {
                // the own jar name stays
            }
        }
        StringBuilder classpath = new StringBuilder();
        for (String jar : jars.values()) classpath.append(jar).append(File.pathSeparator);
        // The client jar goes last; each library is followed by a separator, so none trails the
        // end.
        classpath.append(DIR_HOME_VERSION).append('/').append(jarId).append('/').append(jarId).append(".jar");
        return classpath.toString();
    }

    /** AWT (Cacio) settings of the game JVM: the window size of the game surface. */
    public static void getCacioJavaArgs(List<String> javaArgList, boolean isJava8, Context context) {
        // CallbackBridge holds the size MinecraftGLSurface reports; before the first layout it is
        // 0, so the display's pixel size (for example 2400x1080) is used instead.
        int width = org.lwjgl.glfw.CallbackBridge.windowWidth, height = org.lwjgl.glfw.CallbackBridge.windowHeight;
        if (width <= 0 || height <= 0) {
            width = context.getResources().getDisplayMetrics().widthPixels;
            height = context.getResources().getDisplayMetrics().heightPixels;
        }
        javaArgList.add("-Djava.awt.headless=false");
        javaArgList.add("-Dcacio.managed.screensize=" + width + "x" + height);
        // From Java 9 the module system needs java.awt opened to unnamed modules; Java 8 has no
        // modules and rejects the flag.
        if (!isJava8) javaArgList.add("--add-opens=java.desktop/java.awt=ALL-UNNAMED");
    }

    /** Fills the ${} tokens of one argument. */
    static String substitute(String arg, Map<String, String> values) {
        // Each known token is replaced literally, in map order; unknown ${...} tokens stay. For
        // example, "${auth_player_name}" with username Steve becomes "Steve".
        for (Map.Entry<String, String> value : values.entrySet()) {
            arg = arg.replace("${" + value.getKey() + "}", value.getValue());
        }
        return arg;
    }

    /** The plain-string arguments of a version's argument list, and the values of the entries whose rules allow these features (is_demo_user). */
    static List<String> plainArguments(Object[] arguments, Map<String, String> values, Map<String, Boolean> features) {
        List<String> out = new ArrayList<>();
        if (arguments == null) return out;
        // Entries that are neither strings nor allowed maps are dropped; a map's value may be one
        // item or a list, and String.valueOf turns a null value into "null".
        for (Object argument : arguments) {
            if (argument instanceof String) out.add(substitute((String) argument, values));
            else if (argument instanceof Map && allowed(((Map<?, ?>) argument).get("rules"), features)) {
                Object value = ((Map<?, ?>) argument).get("value");
                for (Object one : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                    out.add(substitute(String.valueOf(one), values));
                }
            }
        }
        return out;
    }

    /** The last rule that matches decides (none: not allowed); a rule naming an OS matches none here. */
    private static boolean allowed(Object rules, Map<String, Boolean> features) {
        // With no list of rules the result is false. Example: [{action allow}, {action disallow,
        // features {is_demo_user true}}] with is_demo_user false: the first rule matches (allow),
        // the second does not, so the result is allow.
        boolean allow = false;
        for (Object rule : rules instanceof List ? (List<?>) rules : Collections.emptyList()) {
            if (!(rule instanceof Map) || ((Map<?, ?>) rule).containsKey("os")) continue;
            boolean matches = true;
            Object wanted = ((Map<?, ?>) rule).get("features");
            if (wanted instanceof Map) {
                for (Map.Entry<?, ?> feature : ((Map<?, ?>) wanted).entrySet()) {
                    // A feature missing from the given map counts as false, and the values are
                    // compared with equals, so a JSON true matches only Boolean.TRUE.
                    matches &= feature.getValue().equals(features.getOrDefault(feature.getKey(), false));
                }
            }
            if (matches) allow = "allow".equals(((Map<?, ?>) rule).get("action"));
        }
        return allow;
    }

    /** Game arguments of the version for that account, before the launcher's own hooks. */
    public static String[] getMinecraftArgs(MinecraftAccount account, JMinecraftVersionList.Version version, File gameDir) {
        // Keys are the ${...} token names that substitute replaces in each argument.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("auth_player_name", account.username);
        values.put("auth_session", account.accessToken);
        values.put("auth_access_token", account.accessToken);
        String uuid = OfflineAccounts.launchUuid(account.isLocal(), account.username, account.profileId);
        // launchUuid can give null, which becomes an empty string rather than "null".
        values.put("auth_uuid", uuid == null ? "" : uuid);
        values.put("auth_xuid", "0");
        values.put("clientid", "0");
        values.put("user_type", account.isMicrosoft ? "msa" : "legacy");
        values.put("user_properties", "{}");
        values.put("version_name", version.id);
        values.put("version_type", version.type == null ? "release" : version.type);
        values.put("game_directory", gameDir.getAbsolutePath());
        values.put("assets_root", ASSETS_PATH);
        values.put("game_assets", ASSETS_PATH);
        // With neither an assetIndex id nor assets set, the value becomes the text "null".
        values.put("assets_index_name", version.assetIndex != null && version.assetIndex.id != null
                ? version.assetIndex.id : String.valueOf(version.assets));
        List<String> args = new ArrayList<>();
        // The newer arguments.game list takes precedence; the older minecraftArguments string is
        // split on single spaces, with empty pieces from repeated spaces dropped.
        if (version.arguments != null && version.arguments.game != null) {
            args.addAll(plainArguments(version.arguments.game, values,
                    Collections.singletonMap("is_demo_user", account.isDemo())));
        } else if (version.minecraftArguments != null) {
            for (String arg : version.minecraftArguments.split(" ")) {
                if (!arg.isEmpty()) args.add(substitute(arg, values));
            }
        }
        return args.toArray(new String[0]);
    }

    /** The runtime a profile asks for ("scheme://name"), else the installed one nearest the version's Java. */
    public static Runtime pickRuntime(MinecraftProfile profile, JMinecraftVersionList.Version version) {
        String name = null;
        if (profile.javaDir != null && profile.javaDir.contains("://")) {
            name = profile.javaDir.substring(profile.javaDir.indexOf("://") + 3);
        }
        if (name == null) {
            // A version that gives no Java version is treated as needing 8; if no runtime is near
            // enough, null is returned and launchMinecraft throws.
            int major = version.javaVersion == null ? 8 : version.javaVersion.majorVersion;
            name = MultiRTUtils.getNearestJreName(major);
        }
        return name == null ? null : MultiRTUtils.forceReread(name);
    }

    /** The whole java command line of a game launch. */
    public static List<String> getJavaArgs(MinecraftAccount account, MinecraftProfile profile,
                                           JMinecraftVersionList.Version version, String versionId,
                                           File gameDir, String[] gameArgs) {
        List<String> args = new ArrayList<>();
        int allocation = LauncherPreferences.PREF_RAM_ALLOCATION;
        // An allocation of 0 or less adds no -Xmx, leaving the JVM's default heap.
        if (allocation > 0) args.add("-Xmx" + allocation + "M");
        args.add("-Djava.library.path=" + lwjglNativesDir + File.pathSeparator + NATIVE_LIB_DIR);
        args.add("-Dorg.lwjgl.librarypath=" + lwjglNativesDir);
        args.add("-Dos.name=Linux");
        args.add("-Dlauncher.renderer=" + LOCAL_RENDERER);
        // The extra JVM options go before the version's own JVM arguments and the main class.
        args.addAll(LANNOVAN_EXTRA_JVM_ARGS);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("natives_directory", lwjglNativesDir);
        values.put("launcher_name", APP_NAME);
        values.put("launcher_version", "1.0");
        values.put("version_name", versionId);
        values.put("classpath_separator", File.pathSeparator);
        values.put("library_directory", DIR_HOME_LIBRARY);
        String classpath = generateLaunchClasspath(version, versionId);
        values.put("classpath", classpath);
        List<String> versionJvm = version.arguments == null ? new ArrayList<>() : plainArguments(version.arguments.jvm, values, Collections.emptyMap());
        // Version jsons that supply "-cp ${classpath}" keep their own; otherwise the classpath is
        // added here so the main class can still be found.
        if (!versionJvm.contains("-cp") && !versionJvm.contains("-classpath")) {
            versionJvm.add("-cp");
            versionJvm.add(classpath);
        }
        args.addAll(versionJvm);
        // Everything after the main class is passed to the game, so the extra game arguments must
        // come last.
        args.add(version.mainClass);
        for (String arg : gameArgs) args.add(arg);
        args.addAll(LANNOVAN_EXTRA_GAME_ARGS);
        return args;
    }

    /** Starts the game of that profile in this (the :game) process and returns its exit code. */
    public static int launchMinecraft(Activity activity, MinecraftAccount account, MinecraftProfile profile,
                                      String versionId) throws Throwable {
        JMinecraftVersionList.Version version = getVersionInfo(versionId);
        Runtime runtime = pickRuntime(profile, version);
        if (runtime == null || runtime.versionString == null) {
            throw new IOException(activity.getString(R.string.multirt_no_java_runtime));
        }
        // Must be set before getJavaArgs, which writes it into -Dlauncher.renderer; a profile's
        // renderer overrides the global preference.
        LOCAL_RENDERER = profile.pojavRendererName != null ? profile.pojavRendererName : LauncherPreferences.PREF_RENDERER;
        File gameDir = getGameDirPath(profile);
        if (!gameDir.isDirectory() && !gameDir.mkdirs()) throw new IOException("cannot create " + gameDir);
        // These hooks prepare the game folder and rewrite the game arguments before the java
        // command line is built from them.
        ProjectsLaunchHook.copyDefaultOptions(activity, gameDir, versionId);
        ProjectsLaunchHook.seedOptions(activity, gameDir, versionId);
        String[] gameArgs = ProjectsLaunchHook.applyAutoJoin(getMinecraftArgs(account, version, gameDir), version);
        ProjectsLaunchHook.recordLaunch(activity, profile, versionId);
        List<String> javaArgs = getJavaArgs(account, profile, version, versionId, gameDir, gameArgs);
        // A null or empty profile javaArgs falls back to the global custom arguments.
        String custom = profile.javaArgs != null && !profile.javaArgs.isEmpty()
                ? profile.javaArgs : LauncherPreferences.PREF_CUSTOM_JAVA_ARGS;
        // Blocks until the game's JVM ends and returns its exit code.
        return JREUtils.launchJavaVM(activity, runtime, gameDir, javaArgs, custom);
    }
}
