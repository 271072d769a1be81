/*
 * Drives a launcher session from credentials to a ready game intent. The sequence is a version
 * gate, server login, Java runtime install, version list load, optional Fabric install, RAM and
 * profile setup, game download, patch sync, options and resource-pack rules, server-list entry,
 * then a session exchange. run wraps runChecked so every exit, including cancellation, becomes an
 * Outcome and the shared progress row is cleared. Cancellation is cooperative: checkCancel between
 * stages reads the caller's AtomicBoolean and the thread's interrupt flag, and the same flag is
 * handed to downloads and the patcher. Login results are kept in public volatile fields so other
 * threads can read them.
 */
package net.lannovan.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.telvira.pojavlaunch.Architecture;
import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.progresskeeper.ProgressListener;
import net.telvira.pojavlaunch.tasks.AsyncVersionList;
import net.telvira.pojavlaunch.tasks.MinecraftDownloader;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole launch flow: login, Java runtime, version files, patch sync, game options and the
 * intent that starts the game.
 */
public final class LaunchPipeline {

    private static final String TAG = "PocketLaunch";
    private static final String PROGRESS_KEY = "lannovan_launch";
    private static final String FABRIC_META = "https://meta.fabricmc.net/v2";
    /**
     * Name-based UUID of a fixed string, so every run reads and writes the same launcher-profile
     * entry instead of adding a new one.
     */
    private static final String PROFILE_KEY = UUID.nameUUIDFromBytes(
            "lannovan-launcher-profile".getBytes(StandardCharsets.UTF_8)).toString();

    /**
     * Receives each status line; percent is -1 when progress is indeterminate.
     */
    public interface Listener {
        void onStatus(String message, int percent);
    }

    /**
     * Result of one run; ok stays false unless a stage sets it, and code carries values such as
     * CANCELLED, ERROR, INPUT, OUTDATED or a server-supplied code.
     */
    public static final class Outcome {
        public boolean ok;
        /** intent that starts the game, set on a successful launch */
        public Intent gameIntent;
        public String error;
        public String code;
        /** ban object from the server, or null */
        public JSONObject ban;
        public String maintenanceMessage;
        public String minVersion;
        public String downloadUrl;
        /** packs moved to blocked-resourcepacks when packPolicy is scan */
        public final List<String> movedPacks = new ArrayList<>();

        static Outcome fail(String code, String error) {
            Outcome outcome = new Outcome();
            outcome.code = code;
            outcome.error = error;
            return outcome;
        }
    }

    private final Activity activity;
    private final RemoteInfo remote;
    private final LauncherConfig cfg;
    private final Listener listener;

    // set after a successful login
    public volatile String player;
    /**
     * Holds the newest token, replaced again after the session exchange, not only the one returned
     * by login.
     */
    public volatile String token;
    public volatile boolean loggedIn;
    /**
     * Shared with the caller, who sets it to stop the run; it is also passed into downloads and
     * the patcher.
     */
    private final AtomicBoolean cancel;

    public LaunchPipeline(Activity activity, RemoteInfo remote, Listener listener, AtomicBoolean cancel) {
        this.activity = activity;
        this.remote = remote;
        this.cfg = LauncherConfig.get(activity);
        this.listener = listener;
        this.cancel = cancel;
    }

    private void status(String message, int percent) {
        listener.onStatus(message, percent);
        // The listener gets the raw percent, but ProgressKeeper receives at least 0, so -1 shows
        // as an empty bar there.
        ProgressKeeper.submitProgress(PROGRESS_KEY, Math.max(0, percent), R.string.lannovan_progress_text, message);
    }

    private void checkCancel() throws Net.CancelledException {
        // An interrupt counts as cancellation too, so stopping the worker thread ends the run at
        // the next check.
        if (cancel.get() || Thread.currentThread().isInterrupted()) throw new Net.CancelledException();
    }

    // --- entry --------------------------------------------------------------------------------

    public static File gameDir(Context c) {
        // Resolves against the configured directory name, so the same folder is used by
        // ensureProfile, which stores that name in the profile.
        return new File(Tools.DIR_GAME_HOME, LauncherConfig.get(c).gameDirName);
    }

    public static final String RUNTIME_NAME = "External-21";

    public Outcome run(String username, String password, boolean downloadOnly) {
        Outcome outcome;
        try {
            outcome = runChecked(username, password, downloadOnly);
        } catch (Net.CancelledException cancelled) {
            // Cancellation becomes a failure outcome with code CANCELLED rather than propagating.
            outcome = Outcome.fail("CANCELLED", "ยกเลิกแล้ว");
        } catch (Throwable error) {
            Log.e(TAG, "launch failed", error);
            // Any other failure that happens while the cancel flag is set is still reported as
            // CANCELLED, not as an error.
            if (cancel.get()) {
                outcome = Outcome.fail("CANCELLED", "ยกเลิกแล้ว");
            } else {
                outcome = Outcome.fail("ERROR", error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
            }
        } finally {
            // Runs on every exit path, removing this pipeline's progress row.
            ProgressKeeper.submitProgress(PROGRESS_KEY, -1, -1);
        }
        return outcome;
    }

    /** Builds a failed outcome from a server refusal response. */
    static Outcome refused(JSONObject response, String fallback) {
        // Missing code becomes the empty string and a missing message becomes the fallback text.
        Outcome failure = Outcome.fail(response.optString("code", ""), response.optString("message", fallback));
        failure.ban = response.optJSONObject("ban");
        // Only a MAINTENANCE code copies the message into maintenanceMessage; other codes leave it
        // null.
        if ("MAINTENANCE".equals(failure.code)) failure.maintenanceMessage = failure.error;
        failure.minVersion = response.optString("minVersion", "");
        failure.downloadUrl = response.optString("downloadUrl", "");
        return failure;
    }

    private Outcome runChecked(String username, String password, boolean downloadOnly) throws Exception {
        String token = null;
        String selectedPlayer = username;
        // Download-only runs skip the version gate, login, account setup, session exchange and
        // intent.
        if (!downloadOnly) {
            // 0) refuse to play when the server requires a newer launcher
            String requiredVersion = remote.minLauncherVersion();
            // An empty requirement disables the gate. Example: required 1.2 against 1.0.1 gives 0
            // minus 2, below zero, so the run stops as OUTDATED.
            if (!requiredVersion.isEmpty()
                    && compareVersions("1.0.1", requiredVersion) < 0) {
                Outcome outdated = Outcome.fail("OUTDATED",
                        "ต้องอัปเดตลันเชอร์เป็นเวอร์ชัน " + requiredVersion + " ก่อนเล่น");
                outdated.minVersion = requiredVersion;
                outdated.downloadUrl = remote.downloadUrl();
                return outdated;
            }

            // 1) login
            if (selectedPlayer.isEmpty() || password.isEmpty()) {
                // Empty name or password fails without contacting the server.
                return Outcome.fail("INPUT", "กรุณากรอกชื่อผู้ใช้และรหัสผ่าน");
            }
            status("กำลังเข้าสู่ระบบ...", -1);
            JSONObject login = Api.login(activity, selectedPlayer, password);
            if (!login.optBoolean("ok", false)) {
                return refused(login, "เข้าสู่ระบบไม่สำเร็จ");
            }
            // The server may return a different spelling of the name; that one is used from here
            // on.
            selectedPlayer = login.optString("username", selectedPlayer);
            // token stays null if the response has none, which later skips the session exchange.
            token = login.optString("token", null);
            // The fields are written only after a successful login so readers never see a
            // half-filled login.
            player = selectedPlayer;
            this.token = token;
            loggedIn = true;
        }
        checkCancel();

        // 2) prepare game directory, runtime and version list
        File gameDir = gameDir(activity);
        // Throws if the directory cannot be created, which ends the run as ERROR.
        FileUtils.forceMkdir(gameDir);
        // The runtime name is needed by ensureProfile below, so Java must be ready first.
        String runtime = ensureJava();
        checkCancel();
        // The downloader appears to rely on the cached version list, so it is loaded before any
        // version is resolved.
        ensureVersionList();
        checkCancel();

        String mcVersion = remote.mcVersion();
        String versionId = mcVersion;
        // With the Fabric loader the launched id becomes the Fabric profile id; otherwise it is
        // the plain game version.
        if ("fabric".equals(remote.loader())) {
            status("กำลังติดตั้ง Fabric Loader...", -1);
            versionId = installFabric(mcVersion, remote.loaderVersion());
        }
        checkCancel();
        // RAM and the profile are written before downloading so the downloaded version matches the
        // selected profile.
        applyRam();
        ensureProfile(versionId, runtime);
        // An offline account is only created for a logged-in player.
        if (!downloadOnly) ensureAccount(selectedPlayer);

        // 3) game files
        downloadGame(versionId, downloadOnly);
        // Game downloads happen after the profile points at versionId and before the patch, so
        // patch files land on a complete install.
        checkCancel();

        // 4) server-side client patch
        Patcher.Result patch = null;
        // Without a manifest no sync happens and patch stays null, which affects the pack scan
        // below.
        if (remote.patchManifest != null) {
            List<String> lockFolders = new ArrayList<>();
            // Under the lock policy the patcher is told to treat resourcepacks as a locked folder.
            if ("lock".equals(remote.packPolicy())) lockFolders.add("resourcepacks");
            patch = Patcher.sync(gameDir, remote.patchManifest, true, lockFolders, new Patcher.Progress() {
                @Override
                public void checking(int checked, int total) {
                    // Example: 3 of 12 checked gives 3 * 100 / 12 = 25.
                    LaunchPipeline.this.status("ตรวจสอบไฟล์แพทช์ " + checked + "/" + total,
                            total > 0 ? checked * 100 / total : 0);
                }

                @Override
                public void downloading(long done, long total, int doneFiles, int totalFiles) {
                    // Bytes are shown as megabytes with one decimal; the percent uses long
                    // arithmetic on bytes before casting.
                    LaunchPipeline.this.status(String.format(Locale.US, "ดาวน์โหลดแพทช์ %.1f/%.1f MB",
                            done / (1024d * 1024d), total / (1024d * 1024d)),
                            total > 0 ? (int) (done * 100 / total) : 0);
                }

                @Override
                public void status(String message) {
                    LaunchPipeline.this.status(message, -1);
                }
            }, cancel);
            Log.i(TAG, "patch " + patch.version + ": downloaded " + patch.downloaded
                    + ", removed " + patch.removed);
        }
        checkCancel();

        // 5) controls + game options
        installControls();
        // The jar path uses the plain game version even when a Fabric id is launched, so option
        // data-version detection reads the vanilla jar.
        File clientJar = new File(Tools.DIR_HOME_VERSION, mcVersion + "/" + mcVersion + ".jar");
        // LinkedHashMap keeps insertion order; later puts override earlier keys, so config
        // defaults lose to server defaults, and lang is always set from the server.
        Map<String, String> defaults = new LinkedHashMap<>();
        Iterator<String> keys = cfg.androidDefaultOptions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            defaults.put(key, cfg.androidDefaultOptions.optString(key));
        }
        defaults.putAll(remote.gameDefaults());
        defaults.put("lang", remote.language());
        // Options are applied with the data version read from the client jar.
        GameOptions.setDefaultOptions(gameDir, defaults, GameOptions.gameDataVersion(clientJar));

        Outcome outcome = new Outcome();
        if ("scan".equals(remote.packPolicy())) {
            // Under the scan policy the patch's file list is the allow-list; with no patch it is
            // null, so every pack folder and .zip gets moved.
            outcome.movedPacks.addAll(moveUnknownPacks(gameDir, patch != null ? patch.files : null));
        }
        if (!remote.resourcePacks.isEmpty()) {
            // Enforced even in download-only runs, since this precedes the download-only return.
            GameOptions.enforceResourcePacks(gameDir, remote.resourcePacks, remote.loader(), clientJar);
        }

        // A download-only success carries no game intent.
        if (downloadOnly) {
            status("ตรวจสอบไฟล์เรียบร้อย ✓", 100);
            outcome.ok = true;
            return outcome;
        }

        // 6) pre-listed server + launch
        String serverAddress = remote.serverAddress();
        // A failure to write servers.dat is logged and does not stop the launch.
        try {
            ServerList.ensureListed(gameDir, remote.serverName(), serverAddress);
        } catch (IOException e) {
            Log.w(TAG, "servers.dat", e);
        }
        // drop the .fabric folder from the game directory
        FileUtils.deleteQuietly(new File(gameDir, ".fabric"));
        // Waits for other progress tasks to finish before the game starts using the files.
        waitForBackgroundTasks();
        checkCancel();

        // 7) session exchange
        String ticket = "";
        // token is only non-null after a login in this run, so the exchange is skipped in other
        // cases.
        if (token != null) {
            status("กำลังยืนยันตัวตนกับเซิร์ฟเวอร์...", 100);
            JSONObject session = Api.session(activity, token);
            if (!session.optBoolean("ok", false)) {
                return refused(session, "ยืนยันตัวตนไม่สำเร็จ");
            }
            // The local token shadows the field, so the field is updated explicitly to keep both
            // in step.
            token = session.optString("token", token);
            this.token = token;
            // The ticket stays empty when no session exchange takes place.
            ticket = session.optString("ticket", "");
        }

        status("กำลังเปิดเกม...", 100);
        Intent launch = new Intent(activity, MainActivity.class);
        launch.putExtra("intent_version", versionId);
        launch.putExtra("lannovan.player", selectedPlayer);
        // A null token is sent as the empty string so the extra is always present.
        launch.putExtra("lannovan.token", token == null ? "" : token);
        launch.putExtra("lannovan.ticket", ticket);
        // The server address is passed only when the player enabled auto-join; otherwise an empty
        // string.
        launch.putExtra("lannovan.server",
                new PlayerSettings(activity).autoJoin() ? serverAddress : "");
        // SINGLE_TOP reuses a game activity already on top instead of stacking another.
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        outcome.ok = true;
        outcome.gameIntent = launch;
        return outcome;
    }

    // --- java ---------------------------------------------------------------------------------

    private String ensureJava() throws IOException {
        // The architecture code is rejected before any install work is done.
        int architecture = Architecture.getDeviceArchitecture();
        // 4 is 32-bit x86
        if (architecture == 4) {
            throw new IOException("มือถือ x86 แบบ 32 บิตเล่น Minecraft เวอร์ชันนี้ไม่ได้");
        }
        String archName = Architecture.archAsString(architecture);
        // The runtime is installed under a fixed name so the profile and later runs can find it.
        File runtimeDir = new File(Tools.MULTIRT_HOME, RUNTIME_NAME);
        // The marker file records which build was installed, for comparison with the bundled
        // version.
        File versionMarker = new File(runtimeDir, "lannovan_version");

        String bundled = null;
        // A missing or unreadable bundled version file leaves bundled null, which disables the
        // asset path.
        try (InputStream in = activity.getAssets().open("components/jre21/version")) {
            bundled = Tools.read(in).trim();
        } catch (IOException ignored) {
        }
        // The asset path is used only when both the version file and this architecture's tarball
        // are bundled.
        boolean assetTarball = bundled != null
                && assetExists("components/jre21/jre21-android-" + archName + ".tar.xz");

        // No marker means the runtime is reinstalled even if a usable one is present.
        String installed = null;
        try {
            if (versionMarker.isFile()) installed = Tools.read(versionMarker).trim();
        } catch (IOException ignored) {
        }

        net.telvira.pojavlaunch.multirt.Runtime existing = MultiRTUtils.forceReread(RUNTIME_NAME);
        // Up to date needs a readable runtime of Java 21 or newer and a marker; when a tarball is
        // bundled, the marker must also equal the bundled version.
        boolean upToDate = existing.versionString != null
                && existing.javaVersion >= 21
                && installed != null
                && (!assetTarball || bundled.equals(installed));
        if (upToDate) return RUNTIME_NAME;

        // The bundled tarball is preferred; the download runs only when no matching asset is
        // bundled.
        if (assetTarball) {
            status("กำลังติดตั้ง Java 21 (ครั้งแรกใช้เวลาสักครู่)...", -1);
            String assetPath = "components/jre21/jre21-android-" + archName + ".tar.xz";
            try (InputStream tarball = activity.getAssets().open(assetPath)) {
                MultiRTUtils.installRuntimeNamed(Tools.NATIVE_LIB_DIR, tarball, RUNTIME_NAME);
            }
            // The marker is written only after install and preparation succeed, so an interrupted
            // install is retried next run.
            MultiRTUtils.postPrepare(RUNTIME_NAME);
            Tools.write(versionMarker.getAbsolutePath(), bundled);
        } else {
            // lannovan.runtimeBase points the download at another host (runs and tests on this machine).
            String url = System.getProperty("lannovan.runtimeBase", "https://github.com/AngelAuraMC/angelauramc-openjdk-build")
                    + "/releases/download/download_jre21/jre21-android-" + archName + ".tar.xz";
            // The tarball is staged in the cache directory and removed after installing.
            File tmp = new File(Tools.DIR_CACHE, "jre21-android-" + archName + ".tar.xz");
            // A one-element array lets the lambda add to the running byte total.
            long[] doneBytes = {0};
            Net.download(url, tmp, null, 0, n -> {
                doneBytes[0] += n;
                status(String.format(Locale.US, "ดาวน์โหลด Java 21 %.1f MB",
                        doneBytes[0] / (1024d * 1024d)), -1);
            }, cancel);
            status("กำลังติดตั้ง Java 21...", -1);
            // The finally deletes the staged tarball even when installation throws.
            try (InputStream tarball = new FileInputStream(tmp)) {
                MultiRTUtils.installRuntimeNamed(Tools.NATIVE_LIB_DIR, tarball, RUNTIME_NAME);
            } finally {
                tmp.delete();
            }
            MultiRTUtils.postPrepare(RUNTIME_NAME);
            // A fixed marker value; with no bundled tarball the marker is only checked for
            // presence.
            Tools.write(versionMarker.getAbsolutePath(), "github-download_jre21");
        }

        // A fresh reread confirms the install produced a runtime with a readable version.
        net.telvira.pojavlaunch.multirt.Runtime rt = MultiRTUtils.forceReread(RUNTIME_NAME);
        if (rt.versionString == null) {
            throw new IOException("ติดตั้ง Java 21 ไม่สำเร็จ");
        }
        return RUNTIME_NAME;
    }

    /**
     * Opening the asset is the existence test; the stream is closed at once.
     */
    private boolean assetExists(String path) {
        try (InputStream ignored = activity.getAssets().open(path)) {
            return true;
        } catch (IOException notThere) {
            return false;
        }
    }

    // --- version list + fabric ------------------------------------------------------------------

    private void ensureVersionList() throws IOException, InterruptedException {
        // A cached list with non-null versions is reused, so the network load happens at most once
        // while the cache holds it.
        Object cached = ExtraCore.getValue("release_table");
        if (cached instanceof JMinecraftVersionList && ((JMinecraftVersionList) cached).versions != null) return;
        status("กำลังโหลดรายการเวอร์ชัน Minecraft...", -1);
        // The latch turns the asynchronous callback into a blocking wait on this worker thread.
        CountDownLatch latch = new CountDownLatch(1);
        JMinecraftVersionList[] loaded = new JMinecraftVersionList[1];
        new AsyncVersionList().getVersionList(versionList -> {
            loaded[0] = versionList;
            latch.countDown();
        }, false);
        // A timeout after 90 seconds or a null list both fail the run with a connection error.
        if (!latch.await(90, TimeUnit.SECONDS) || loaded[0] == null) {
            throw new IOException("เชื่อมต่อเซิร์ฟเวอร์ Mojang ไม่ได้ กรุณาตรวจสอบอินเทอร์เน็ต");
        }
        // Cached for later runs and for the downloader.
        ExtraCore.setValue("release_table", loaded[0]);
    }

    /** Returns the installed version id. */
    private String installFabric(String gameVersion, String wanted) throws IOException {
        // The game version is URL-encoded because it becomes a path segment of the meta URL.
        String encoded = URLEncoder.encode(gameVersion, "UTF-8");
        // pojav.meta.fabric (the core's setting for the same service) points it at another host.
        String meta = System.getProperty("pojav.meta.fabric", FABRIC_META);
        String loader = wanted;
        // An empty requested version means the loader version is picked from the meta service.
        if (loader == null || loader.isEmpty()) {
            // the loops below look for the first entry while loader is still null
            loader = null;
            try {
                JSONArray loaders = new JSONArray(Net.getString(meta + "/versions/loader/" + encoded));
                // The loop stops at the first entry marked stable.
                for (int i = 0; i < loaders.length() && loader == null; i++) {
                    JSONObject entry = loaders.getJSONObject(i).getJSONObject("loader");
                    if (entry.optBoolean("stable", false)) loader = entry.getString("version");
                }
                // With no stable entry the first listed loader is taken; an empty list leaves
                // loader null.
                if (loader == null && loaders.length() > 0) {
                    loader = loaders.getJSONObject(0).getJSONObject("loader").getString("version");
                }
            } catch (IOException | JSONException e) {
                // a profile from an earlier install beats no launch at all
                String existing = existingFabric(gameVersion);
                // On network or parse failure an earlier Fabric profile for this game version is
                // launched instead.
                if (existing != null) return existing;
                throw new IOException("ติดตั้ง Fabric ไม่สำเร็จ: " + e.getMessage(), e);
            }
            if (loader == null) throw new IOException("ไม่มี Fabric Loader สำหรับเวอร์ชันนี้");
        }
        // Example: loader 0.16.0 and game 1.21 give fabric-loader-0.16.0-1.21.
        String id = "fabric-loader-" + loader + "-" + gameVersion;
        File profile = new File(Tools.DIR_HOME_VERSION, id + "/" + id + ".json");
        try {
            String json = Net.getString(meta + "/versions/loader/" + encoded + "/"
                    + URLEncoder.encode(loader, "UTF-8") + "/profile/json");
            JSONObject parsed = new JSONObject(json);
            // The id from the fetched profile wins over the built one, and the file path is
            // recomputed from it.
            id = parsed.optString("id", id);
            profile = new File(Tools.DIR_HOME_VERSION, id + "/" + id + ".json");
            FileUtils.forceMkdir(profile.getParentFile());
            Tools.write(profile.getAbsolutePath(), json);
        } catch (IOException | JSONException e) {
            // the launcher can still start with the profile a previous install left behind
            if (!profile.isFile()) {
                // A fetch failure is fatal only when no profile file exists at the expected path.
                throw new IOException("ติดตั้ง Fabric ไม่สำเร็จ: " + e.getMessage(), e);
            }
        }
        return id;
    }

    /** Profile left behind by an earlier install, the lexicographically greatest match, or null. */
    private static String existingFabric(String gameVersion) {
        // list() returns null when the versions directory is missing, leading to a null result.
        String[] entries = new File(Tools.DIR_HOME_VERSION).list();
        String best = null;
        if (entries != null) {
            for (String name : entries) {
                // Only names shaped fabric-loader-…-<gameVersion> match.
                if (!name.startsWith("fabric-loader-") || !name.endsWith("-" + gameVersion)) continue;
                // Ties are impossible since directory names are unique; the greatest by
                // String.compareTo wins.
                if (best == null || name.compareTo(best) > 0) best = name;
            }
        }
        return best;
    }

    // --- game files -------------------------------------------------------------------------------

    private void downloadGame(String versionId, boolean downloadOnly) throws Exception {
        status("กำลังตรวจสอบไฟล์เกม...", -1);
        // Bridges downloader progress to this pipeline's listener.
        ProgressListener bridge = new ProgressListener() {
            @Override
            public void onProgressStarted() {
            }

            @Override
            public void onProgressUpdated(int percent, int messageRes, Object... args) {
                // fall back to a fixed Thai label when the message resource cannot be formatted
                String text = "กำลังดาวน์โหลดไฟล์เกม...";
                // A zero or negative resource id keeps the fixed label, as does a formatting
                // failure.
                if (messageRes > 0) {
                    try {
                        text = activity.getString(messageRes, args);
                    } catch (RuntimeException ignored) {
                    }
                }
                // Only the listener is updated here, not the ProgressKeeper row used by status.
                listener.onStatus(text, percent);
            }

            @Override
            public void onProgressEnded() {
            }
        };
        // The listener is registered only for the blocking download and removed in finally, so it
        // never outlives the call.
        ProgressKeeper.addListener("download_minecraft", bridge);
        try {
            new MinecraftDownloader().downloadBlocking(versionId);
        } finally {
            ProgressKeeper.removeListener("download_minecraft", bridge);
        }
        // Downloader cancellation shows as an interrupted thread and becomes a CancelledException.
        if (Thread.currentThread().isInterrupted()) throw new Net.CancelledException();
    }

    // --- per-player config ------------------------------------------------------------------------

    private void applyRam() {
        PlayerSettings settings = new PlayerSettings(activity);
        // Allocation is picked only once per player; a stored positive value keeps any later
        // manual change.
        if (settings.ramApplied() > 0) return;
        int total = Tools.getTotalDeviceMemory(activity);
        // Example: 8000 total fails the 11000 check but passes 7000, giving 3072; below 5500 it is
        // 2048.
        int ram = total >= 11000 ? 4096 : total >= 7000 ? 3072 : total >= 5500 ? 2560 : 2048;
        // Both the stored preference and the in-memory static are updated so the value applies
        // without reloading prefs.
        LauncherPreferences.DEFAULT_PREF.edit().putInt("allocation", ram).commit();
        LauncherPreferences.PREF_RAM_ALLOCATION = ram;
        // Recording the applied value is what stops this from running again.
        settings.setRamApplied(ram);
    }

    private void ensureProfile(String versionId, String runtime) {
        // Profiles are reloaded from disk before editing so other changes are not overwritten.
        LauncherProfiles.load();
        MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get(PROFILE_KEY);
        if (profile == null) {
            profile = new MinecraftProfile();
            // The control file is only set when the profile is new, so a player's own choice later
            // is kept.
            if (!cfg.controlsFile.isEmpty()) profile.controlFile = cfg.controlsFile;
        }
        // Name, version, directory and runtime are refreshed on each run to follow the server's
        // current settings.
        profile.name = remote.serverName();
        profile.lastVersionId = versionId;
        profile.gameDir = cfg.gameDirName;
        profile.javaDir = "amethyst://" + runtime;
        LauncherProfiles.mainProfileJson.profiles.put(PROFILE_KEY, profile);
        LauncherProfiles.write();
        // Selects this profile as current so the game starts with it.
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", PROFILE_KEY).commit();
    }

    private void ensureAccount(String selectedPlayer) throws IOException {
        // An existing account file is reused and its fields overwritten.
        MinecraftAccount account = MinecraftAccount.load(selectedPlayer);
        if (account == null) account = new MinecraftAccount();
        account.username = selectedPlayer;
        // Offline account: fixed placeholder access token, not Microsoft, UUID derived from the
        // name.
        account.accessToken = "0";
        account.isMicrosoft = false;
        account.profileId = offlineUuid(selectedPlayer);
        // Ensures the accounts directory exists before saving.
        FileUtils.forceMkdir(new File(Tools.DIR_ACCOUNT_NEW));
        account.save();
        // Makes this player the current account for the game.
        PojavProfile.setCurrentProfile(activity, selectedPlayer);
        PojavProfile.getPrefs(activity).edit().commit();
    }

    /** Offline-player UUID derived from the name, so a player keeps one identity per name. */
    static String offlineUuid(String name) {
        try {
            // Same scheme as UUID.nameUUIDFromBytes over "OfflinePlayer:" plus the name, so one
            // name always maps to one UUID.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // Sets the version nibble to 3, a name-based MD5 UUID.
            hash[6] = (byte) ((hash[6] & 0x0f) | 0x30);
            // Sets the variant bits to the RFC 4122 form.
            hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
            String hex = Net.hex(hash);
            // Splits the 32 hex digits into the 8-4-4-4-12 UUID groups.
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                    + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void installControls() {
        // With no controls file configured nothing is installed and the caps preference is left
        // alone.
        if (cfg.controlsFile.isEmpty()) return;
        // The all-caps default is set only when the player never chose one.
        if (!LauncherPreferences.DEFAULT_PREF.contains("buttonAllCaps")) {
            LauncherPreferences.DEFAULT_PREF.edit().putBoolean("buttonAllCaps", false).commit();
            LauncherPreferences.PREF_BUTTON_ALL_CAPS = false;
        }
        try (InputStream in = activity.getAssets().open("lannovan/controls.json")) {
            String json = Tools.read(in);
            File target = new File(Tools.CTRLMAP_PATH, cfg.controlsFile);
            // An identical file on disk is left unrewritten.
            if (target.isFile() && Tools.read(target).equals(json)) return;
            FileUtils.forceMkdir(target.getParentFile());
            Tools.write(target.getAbsolutePath(), json);
        } catch (IOException e) {
            // A missing asset or write error is logged and the launch continues.
            Log.w(TAG, "controls not installed", e);
        }
    }

    /** Moves resource packs that are not among the known files into blocked-resourcepacks; returns their names. */
    private List<String> moveUnknownPacks(File gameDir, Set<String> knownFiles) {
        // Returns names of the entries moved, in directory listing order.
        List<String> moved = new ArrayList<>();
        File packs = new File(gameDir, "resourcepacks");
        File[] entries = packs.listFiles();
        // No resourcepacks folder means nothing to move.
        if (entries == null) return moved;
        File quarantine = new File(gameDir, "blocked-resourcepacks");
        for (File entry : entries) {
            // Known paths are compared in lower case, so the manifest set is expected to hold
            // lower-case paths.
            String relative = "resourcepacks/" + entry.getName();
            if (knownFiles != null && knownFiles.contains(relative.toLowerCase(Locale.ROOT))) continue;
            // only folders and .zip files count as packs; other loose files stay
            if (entry.isFile() && !entry.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) continue;
            quarantine.mkdirs();
            File dest = new File(quarantine, entry.getName());
            // A name clash in quarantine gets a millisecond-time prefix so nothing is overwritten.
            if (dest.exists()) dest = new File(quarantine, System.currentTimeMillis() + "-" + entry.getName());
            // A failed rename leaves the pack in place and omits it from the result.
            if (entry.renameTo(dest)) moved.add(entry.getName());
        }
        return moved;
    }

    private void waitForBackgroundTasks() throws InterruptedException {
        // our own progress row is the one we are waiting in
        long deadline = System.currentTimeMillis() + 120_000;
        // Polls every 250 ms for at most 120 seconds; on timeout it returns and the launch goes
        // on.
        while (System.currentTimeMillis() < deadline) {
            if (ProgressKeeper.getTaskCount() <= 1) return;
            status("กำลังเตรียมไฟล์ของลันเชอร์...", -1);
            Thread.sleep(250);
        }
    }

    /** Dotted numeric comparison (1.10 > 1.9, 1.0.1 > 1.0). Non-numeric parts compare as their leading number. */
    static int compareVersions(String value, String required) {
        // Split on literal dots; missing trailing parts count as 0, so 1.0 equals 1.0.0.
        String[] a = value.split("\\.");
        String[] b = required.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int left = i < a.length ? parseIntSafe(a[i]) : 0;
            int right = i < b.length ? parseIntSafe(b[i]) : 0;
            // Returns the difference of the first unequal part, so only the sign is meaningful.
            if (left != right) return left - right;
        }
        return 0;
    }

    private static int parseIntSafe(String segment) {
        try {
            // Everything from the first non-digit is dropped: 10-beta reads as 10.
            return Integer.parseInt(segment.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            // A part with no leading digits, such as rc1, reads as 0.
            return 0;
        }
    }
}
