package net.telvira.pojavlaunch;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import gg.melnonix.mobile.controls.ControlLayouts;
import gg.melnonix.mobile.controls.ModKeysLive;
import gg.melnonix.mobile.launch.GameConnect;
import gg.melnonix.mobile.launch.LaunchCurtain;
import gg.melnonix.mobile.launch.SodiumFallback;
import gg.melnonix.mobile.ui.VersionLabel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.keyboard.TouchCharInput;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.multirt.Runtime;
import net.telvira.pojavlaunch.utils.JREUtils;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import net.lannovan.launcher.GameSession;
import net.lannovan.launcher.PocketLauncherActivity;

import org.lwjgl.glfw.CallbackBridge;

import ru.quaravel.client.VeilActivity;
import ru.quaravel.client.VeilInputBridge;
import ru.quaravel.client.VeilRuntime;

/**
 * The game's activity (process ":game"): the game surface, the touch controls over it and the log
 * view; runs the selected profile's game (or a loader installer) and goes back to the front screen
 * that started it when the game ends.
 */
public class MainActivity extends BaseActivity implements Logger.eventLogListener, GrabListener {
    public static final String INTENT_MINECRAFT_VERSION = "intent_version";
    public static final String EXTRA_INSTALLER = "installer_jar";
    /** The bundled Java runtime and its archive (a placeholder: the game JVM here is the embedded-JVM stand-in's java). */
    private static final String RUNTIME = "Internal-21", RUNTIME_ASSET = "components/jre/runtime.tar.xz";
    public static volatile TouchCharInput touchCharInput;

    protected ControlLayout mControlLayout;
    protected MinecraftGLSurface minecraftGLView;
    private TextView mLoggerView;
    private MinecraftProfile mProfile;
    private volatile boolean mGameStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A connect request that arrives before any game runs goes to the launcher instead.
        if (GameConnect.divert(this)) return;
        setContentView(R.layout.activity_basemain);
        minecraftGLView = findViewById(R.id.main_game_render_view);
        mControlLayout = findViewById(R.id.main_control_layout);
        mLoggerView = findViewById(R.id.mainLoggerView);
        touchCharInput = findViewById(R.id.mainTouchCharInput);
        mControlLayout.setGameSurface(minecraftGLView);
        mControlLayout.setCharInput(touchCharInput);
        Logger.addLogListener(this);
        CallbackBridge.addGrabListener(this);

        mProfile = LauncherActivity.currentProfile();
        loadControls();
        // The launch curtain is the launcher's own; LannoVan's and QuaraVel's games come without it (QuaraVel has its boot overlay).
        if (!getIntent().hasExtra(GameSession.EXTRA_PLAYER) && !"QuaraVel".equals(getIntent().getStringExtra(INTENT_MINECRAFT_VERSION))) {
            LaunchCurtain.attach(this, minecraftGLView, mProfile != null && VersionLabel.isModLoader(mProfile.lastVersionId));
        }
        if (mProfile != null) ModKeysLive.attach(this, Tools.getGameDirPath(mProfile));
        if (getIntent().hasExtra(GameSession.EXTRA_PLAYER)) GameSession.beforeLaunch(this);
        GameConnect.gameStarting(this);
        startGame();
    }

    @Override
    protected void onDestroy() {
        Logger.removeLogListener(this);
        CallbackBridge.removeGrabListener(this);
        if (touchCharInput != null && touchCharInput.getContext() == this) touchCharInput = null;
        super.onDestroy();
    }

    /** The profile's layout file from the controls folder, else the default layout (written once from the asset of the launcher's language). */
    private void loadControls() {
        String name = mProfile != null ? mProfile.controlFile : null;
        File file = name != null ? new File(Tools.CTRLMAP_PATH, name) : new File(Tools.CTRLDEF_FILE);
        try {
            if (!file.isFile()) {
                file = new File(Tools.CTRLDEF_FILE);
                if (!file.isFile()) {
                    try (InputStream in = getAssets().open(ControlLayouts.sync(this))) {
                        Tools.write(file.getAbsolutePath(), Tools.read(in));
                    }
                }
            }
            mControlLayout.loadLayout(file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            Logger.appendToLog("Warn: controls not loaded: " + e);
        }
    }

    /** Runs the game (or an installer) off the main thread; its end comes back to onGameExited. */
    private void startGame() {
        if (mGameStarted) return;
        mGameStarted = true;
        String installer = getIntent().getStringExtra(EXTRA_INSTALLER);
        String versionId = getIntent().getStringExtra(INTENT_MINECRAFT_VERSION);
        if (versionId == null && mProfile != null) versionId = mProfile.lastVersionId;
        String version = versionId;
        Thread game = new Thread(() -> {
            int exitCode;
            try {
                unpackRuntime();
                exitCode = installer != null ? runInstaller(installer) : runGame(version);
            } catch (Throwable e) {
                Logger.appendToLog("Error: the game did not start: " + e);
                GameConnect.gameFailed();
                runOnUiThread(() -> Tools.showError(this, e));
                return;
            }
            runOnUiThread(() -> onGameExited(exitCode));
        }, "Game");
        game.start();
    }

    /** Unpacks the bundled runtime once, as LannoVan and QuaraVel do theirs. */
    private void unpackRuntime() throws IOException {
        if (MultiRTUtils.forceReread(RUNTIME).javaVersion == 21) return;
        try (InputStream archive = getAssets().open(RUNTIME_ASSET)) {
            MultiRTUtils.installRuntimeNamed(Tools.NATIVE_LIB_DIR, archive, RUNTIME);
        }
        MultiRTUtils.postPrepare(RUNTIME);
    }

    protected int runGame(String versionId) throws Throwable {
        if ("QuaraVel".equals(versionId)) {
            VeilRuntime.launch(this, mProfile);
            return 0;
        }
        MinecraftAccount account = PojavProfile.getCurrentProfileContent(this, null);
        if (account == null) throw new IOException(getString(R.string.no_saved_accounts));
        return Tools.launchMinecraft(this, account, mProfile, versionId);
    }

    /** A Forge/NeoForge installer jar, run in the game's JVM to install its client. */
    private int runInstaller(String jar) throws Throwable {
        String name = MultiRTUtils.getNearestJreName(8);
        if (name == null) throw new IOException(getString(R.string.multirt_no_java_runtime));
        Runtime runtime = MultiRTUtils.forceReread(name);
        return JREUtils.launchJavaVM(this, runtime, new File(Tools.DIR_GAME_NEW),
                new ArrayList<>(Arrays.asList("-jar", jar, "--installClient", Tools.DIR_GAME_NEW)), null);
    }

    /**
     * The game's JVM ended: back to the front screen that started it (006's waits below and comes
     * back as it is, so it does not start the game again), and this process ends; a LannoVan game's
     * session is ended first (its shutdown hook does not run when the process is killed).
     */
    protected void onGameExited(int exitCode) {
        Logger.appendToLog("Info: game exited with code " + exitCode);
        SodiumFallback.Result sodium = SodiumFallback.inspect(this, exitCode, false);
        if (sodium.outcome == SodiumFallback.Outcome.OWN_PROFILE) SodiumFallback.disableOwn(sodium.modsDir);
        GameConnect.gameEnded(this, exitCode);
        boolean veil = "QuaraVel".equals(getIntent().getStringExtra(INTENT_MINECRAFT_VERSION));
        Class<?> front = getIntent().hasExtra(GameSession.EXTRA_PLAYER) ? PocketLauncherActivity.class
                : veil ? VeilActivity.class : LauncherActivity.class;
        startActivity(new Intent(this, front)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | (veil ? Intent.FLAG_ACTIVITY_SINGLE_TOP : 0))
                .putExtra("exitCode", exitCode));
        finish();
        if (getIntent().hasExtra(GameSession.EXTRA_PLAYER)) GameSession.endBlocking(3000);
        Tools.fullyExit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        GameConnect.handle(this, intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && LaunchCurtain.onBack(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onEventLogged(String text) {
        mLoggerView.post(() -> mLoggerView.append(text + "\n"));
    }

    @Override
    public void onGrabState(boolean isGrabbing) {
        mControlLayout.post(() -> mControlLayout.onGrabState(isGrabbing));
    }

    /** Puts the soft keyboard's field over the Veil client's text field. */
    public void updateVeilInputArea(int[] data) {
        RectF area = VeilInputBridge.rectangle(data, minecraftGLView.getWidth(), minecraftGLView.getHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(area.width()), Math.round(area.height()));
        params.leftMargin = Math.round(area.left);
        params.topMargin = Math.round(area.top);
        touchCharInput.setLayoutParams(params);
        touchCharInput.setVisibility(View.VISIBLE);
    }
}
