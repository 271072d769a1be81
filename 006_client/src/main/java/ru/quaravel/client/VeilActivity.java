/*
 * Runs a launcher screen that prepares the game on a single background thread, checks for an app
 * update and downloads it, then either starts the game activity or asks Android to install the
 * update. Progress and outcome live in static volatile fields so that a recreated activity picks
 * them up. Worker code writes those fields and posts a refresh to the main thread for whichever
 * instance the weak reference holds. The per-instance launched flag keeps onResume and the end of
 * preparation from starting the game or the installer twice.
 */
package ru.quaravel.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

public final class VeilActivity extends Activity {
    /**
     * Request code for the unknown-sources settings screen; onActivityResult matches it to retry
     * the install.
     */
    private static final int ALLOW_INSTALL = 21;
    /**
     * One worker thread, so a preparation and an update download queued from the screen run one
     * after another, never at once.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Holds the instance on screen so background callbacks can refresh it; weak, so a destroyed
     * activity is not kept alive by the static field.
     */
    private static WeakReference<VeilActivity> current = new WeakReference<>(null);
    /**
     * preparing is set on the main thread before a job is queued and cleared in the job's finally
     * block, so a second job cannot be queued meanwhile.
     */
    private static volatile boolean preparing = false, ready = false;
    public static volatile boolean cancelled = false;
    /**
     * message, percent and warning are written by updateStatus and warn from any thread and read
     * by refresh on the main thread.
     */
    private static volatile String message = "Готовим Пелену к запуску…";
    private static volatile int percent;
    private static volatile boolean warning;
    /**
     * These two flags choose what Play does: install a downloaded update, retry a failed download,
     * or go on to the game.
     */
    private static volatile boolean updateDownloaded;
    private static volatile boolean updateDownloadFailed;
    private static volatile ApkUpdate update;
    private TextView status;
    private ProgressBar progress;
    private Button play, upgrade;
    /**
     * resumed restricts launchGame and the installer to times when this screen is in front;
     * launched is per instance and survives recreation through saved state.
     */
    private boolean resumed, launched;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        current = new WeakReference<>(this);
        // A recorded failure counts as already launched, so neither onResume nor the end of
        // preparation restarts the game by itself; pressing Play clears the flag.
        launched = saved != null && saved.getBoolean("launched") || VeilLogs.hasFailure(this);
        if (VeilLogs.hasFailure(this)) {
            warning = true;
            message = "Предыдущий запуск завершился ошибкой. Открой журнал или нажми «Играть», чтобы повторить.";
        }
        getWindow().setStatusBarColor(Color.rgb(12,23,18));
        getWindow().setNavigationBarColor(Color.rgb(12,23,18));
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true); sv.setBackgroundColor(Color.rgb(12,23,18));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dp(28), dp(36), dp(28), dp(32)); sv.addView(root);
        TextView h = text("ПЕЛЕНА", 34, 0xffe4ebdc); h.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        root.addView(h); root.addView(text("Здесь мир исчезает в тумане.", 16, 0xffb9c7b5));
        space(root, text("Версия приложения 1.0.73", 13, 0xff9bceae), 12);
        status = text(message, 17, 0xffe4ebdc); space(root, status, 34);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); space(root, progress, 12);
        space(root, text("Всё необходимое уже в приложении. Первый запуск займёт немного времени.", 14, 0xffb9c7b5), 12);
        // Play clears launched first, then checks in order: a downloaded update is installed, a
        // failed download is retried, a ready game is started, otherwise preparation runs again.
        play = button("Играть", () -> { launched = false;
            if (updateDownloaded) { launched = true; warn("Доступно обновление. Подтверди установку в окне Android.", 100); installUpdate(); }
            else if (update != null && updateDownloadFailed) downloadUpdate(); else if (ready) launchGame(); else prepare(); });
        space(root, play, 24);
        upgrade = button("Обновить приложение", this::downloadUpdate); space(root, upgrade, 12);
        space(root, button("Журнал ошибки", () -> VeilLogActivity.open(this)), 12);
        space(root, button("Помощь и настройки", this::help), 12);
        setContentView(sv); refresh();
        // Because the flags are static, a recreated activity does not queue a second preparation
        // while one runs or after one has finished.
        if (!ready && !preparing) prepare();
    }
    @Override protected void onResume() {
        super.onResume(); resumed = true; current = new WeakReference<>(this); refresh();
        // After returning from the game, launched is still true and nothing happens; otherwise a
        // ready game is started or a downloaded update is installed.
        if (ready && !launched) {
            if (updateDownloaded) { launched = true; warn("Доступно обновление. Подтверди установку в окне Android.", 100); installUpdate(); }
            else if (!updateDownloadFailed) launchGame();
        }
    }
    @Override protected void onPause() { resumed = false; super.onPause(); }
    @Override protected void onSaveInstanceState(Bundle out) { out.putBoolean("launched", launched); super.onSaveInstanceState(out); }
    /**
     * Clears the reference only if it still points here, so a newer instance created before this
     * one is destroyed keeps receiving refreshes.
     */
    @Override protected void onDestroy() { if (current.get() == this) current.clear(); super.onDestroy(); }

    /**
     * Converts dp to pixels; at density 2.0, 28 becomes 56.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setLineSpacing(dp(3), 1); return t;
    }
    private void space(LinearLayout root, View v, int top) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(top); root.addView(v, lp);
    }
    private Button button(String label, Runnable action) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(label); b.setTextSize(16);
        b.setTextColor(0xff102319); b.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable g = new GradientDrawable(); g.setColor(0xff9bceae); g.setCornerRadius(dp(5));
        b.setBackground(g); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * Safe to call from the worker: the fields change at once, and if no activity is alive the
     * values are shown by the next refresh in onCreate or onResume.
     */
    private static void updateStatus(String s, int p) {
        message = s; percent = p; warning = false; UI.post(() -> { VeilActivity a = current.get(); if (a != null) a.refresh(); });
    }
    /**
     * Same as updateStatus but marks the message as a warning, which refresh shows in red.
     */
    private static void warn(String s, int p) {
        message = s; percent = p; warning = true; UI.post(() -> { VeilActivity a = current.get(); if (a != null) a.refresh(); });
    }
    private void refresh() {
        // Returns early while onCreate has not yet built the views.
        if (status == null) return;
        status.setText(message); status.setTextColor(warning ? 0xffff5555 : 0xffe4ebdc); progress.setProgress(percent);
        // Play and the update button are disabled while a job runs, and the screen stays on until
        // it ends.
        progress.setVisibility(preparing ? View.VISIBLE : View.GONE); play.setEnabled(!preparing);
        play.setText(ready ? "Играть" : "Повторить подготовку");
        upgrade.setVisibility(update == null ? View.GONE : View.VISIBLE);
        upgrade.setEnabled(!preparing);
        if (preparing) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private void prepare() {
        // Clearing ready makes Play read as a retry and makes launchGame refuse until the new
        // preparation succeeds.
        if (preparing) return; preparing = true; ready = false; cancelled = false; refresh();
        // The worker gets the application context rather than the activity.
        Context app = getApplicationContext();
        WORK.execute(() -> {
            try {
                // ready is set as soon as game preparation succeeds; nothing in the update check
                // below clears it.
                VeilPreparation.prepare(app, VeilActivity::updateStatus); ready = true;
                updateStatus("Проверяем обновление приложения…", 100);
                // Clears results of an earlier run so a stale download cannot trigger an install.
                update = null; updateDownloaded = updateDownloadFailed = false;
                try (InputStream pub = app.getAssets().open("veil/update-public.der");
                     InputStream code = app.getAssets().open("veil/app-code.properties")) {
                    // Any failure opening the assets or checking leaves update null, and the game
                    // still starts.
                    update = ApkUpdate.check(ApkUpdate.read(pub, 8192), 7300,
                        ApkUpdate.installedCode(code));
                } catch (Exception ignored) { update = null; } // a failed update check does not block the game
                // A successful download wins over launching; a failed one shows a warning and
                // stops the automatic launch.
                if (update != null) try { update.download(app.getCacheDir(), VeilActivity::updateStatus); updateDownloaded = true; }
                catch (Exception e) { log(e); updateDownloadFailed = true;
                    warn("Не удалось скачать обновление приложения. Нажми «Обновить приложение».", 0); }
            } catch (Exception ex) { log(ex); warn("Не удалось подготовить игру. " + (ex.getMessage() == null ? "Повтори попытку." : ex.getMessage()), 0); }
            finally { preparing = false; UI.post(() -> { VeilActivity a = current.get(); if (a != null) {
                // A failure recorded by the previous run replaces the success message with a
                // warning.
                if (ready && VeilLogs.hasFailure(a)) warn("Предыдущий запуск завершился ошибкой. Открой «Журнал ошибки» или повтори запуск.", 100);
                // Continues automatically only if the screen is in front and not yet launched:
                // install a downloaded update, or start the game unless the download failed.
                a.refresh(); if (ready && a.resumed) { if (!a.launched && updateDownloaded) { a.launched = true; warn("Доступно обновление. Подтверди установку в окне Android.", 100); a.installUpdate(); } else if (!a.launched && !updateDownloadFailed) a.launchGame(); } } }); }
        });
    }
    private void launchGame() {
        // Each guard blocks one case: screen in background, game not prepared, job running, or
        // game already started.
        if (!resumed || !ready || preparing || launched) return;
        try {
            // launched is set before startActivity so that onResume on return does not start a
            // second game.
            VeilLogs.beforeLaunch(this); launched = true;
            startActivity(new Intent(this, MainActivity.class).putExtra("intent_version", "QuaraVel"));
            updateStatus("Пелена готова. Можно продолжить игру.", 100);
        } catch (Exception e) {
            // Stay in the launcher so the log and the retry button remain available.
            launched = false; log(e);
            warn("Не удалось открыть игру. Журнал доступен в разделе помощи.", 0);
        }
    }


    private void downloadUpdate() {
        // The local copy keeps the worker on the same update object even if a later preparation
        // resets the field.
        ApkUpdate u = update; if (u == null || preparing) return;
        preparing = true; cancelled = false; launched = false; updateDownloadFailed = false; refresh();
        File dir = getCacheDir();
        WORK.execute(() -> {
            try { u.download(dir, VeilActivity::updateStatus); updateDownloaded = true; updateDownloadFailed = false;
                // Opens the installer only if the screen is in front; otherwise updateDownloaded
                // stays true and onResume or Play installs it.
                UI.post(() -> { VeilActivity a = current.get(); if (a != null && a.resumed) { a.launched = true; a.installUpdate(); } });
            } catch (Exception e) { log(e); updateDownloadFailed = true;
                warn("Обновление не установлено. Можно повторить позже.", 0); }
            finally { preparing = false; UI.post(() -> { VeilActivity a = current.get(); if (a != null) a.refresh(); }); }
        });
    }
    private void installUpdate() {
        try {
            // From API 26 the app needs its own install permission; without it the settings screen
            // opens and the install waits for onActivityResult.
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                // onActivityResult retries the install once the permission is granted.
                warn("Разреши установку обновления, затем вернись в клиент.", 100);
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getPackageName())), ALLOW_INSTALL);
                return; }
            // Hands the APK to the system installer through a content URI, granting the receiver
            // temporary read access.
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://ru.quaravel.installer.files/app-update.apk"), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            );
        } catch (Exception e) { log(e); warn("Открой misthaven.example, чтобы скачать обновление приложения.", 0); }
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Below API 26 no permission is needed; on 26 and above the install is retried only if the
        // user granted it.
        if (req == ALLOW_INSTALL && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())) installUpdate();
    }
    private void help() {
        // The preset picks the label of the third menu item and is passed on so the chooser marks
        // it.
        String pr = VeilControls.currentPreset(LauncherPreferences.DEFAULT_PREF);
        String scheme = "custom".equals(pr) ? "Управление: свой старый вид" : "bedrock".equals(pr) ? "Bedrock (??? ?? ????????)" :
            "original".equals(pr) ? "Управление: как в оригинале" :
            "joysticks".equals(pr) ? "Управление: два стика" : "Управление: джойстики и кнопки";
        new AlertDialog.Builder(this).setTitle("Помощь и настройки")
            .setItems(new String[]{"Режим совместимости графики", "Изменить управление", scheme, "Поделиться журналом ошибки", "О приложении"}, (d, i) -> {
                if (i == 0) {
                    boolean enabled = LauncherPreferences.DEFAULT_PREF.getBoolean("veil.compatibility", false);
                    new AlertDialog.Builder(this).setMessage("Если игра показывает чёрный экран, включи режим совместимости и запусти её заново.\n\nСейчас: " + (enabled ? "включён" : "выключен"))
                        .setPositiveButton(enabled ? "Выключить" : "Включить", (dd, w) -> {
                            // commit writes synchronously, so the preparation started next reads
                            // the new value.
                            LauncherPreferences.DEFAULT_PREF.edit().putBoolean("veil.compatibility", !enabled).commit();
                            // After a setting change the game is prepared again; launched is set
                            // so that preparation ends without starting the game, and the user
                            // presses Play.
                            ready = false; launched = true; prepare();      // the new preparation does not start the game by itself
                        }).setNegativeButton("Отмена", null).show();
                } else if (i == 1) { if (ready) startActivity(new Intent(this, CustomControlsActivity.class));
                    else Toast.makeText(this, "Сначала дождись подготовки игры", Toast.LENGTH_SHORT).show(); }
                else if (i == 2) chooseControls(pr);
                else if (i == 3) shareLog(); else about();
            }).show();
    }
    private void chooseControls(String current) {
        if (!ready) { Toast.makeText(this, "Сначала дождись подготовки игры", Toast.LENGTH_SHORT).show(); return; }
        ArrayList<String> names = new ArrayList<>(), presets = new ArrayList<>();
        names.add("Bedrock (??? ?? ????????)"); presets.add("bedrock");
        names.add("Как в оригинале (D-pad)"); presets.add("original");
        names.add("Джойстики и кнопки"); presets.add("hybrid");
        names.add("Два стика без кнопок"); presets.add("joysticks");
        // The custom option is offered only when either saved layout file exists in the control
        // map directory.
        String defaultDir = Tools.CTRLMAP_PATH;
        if (defaultDir != null && (new File(defaultDir, "QuaraVel.json").isFile()
            || new File(defaultDir, "QuaraVel-controls.json").isFile())) {
            names.add("Свой старый вид"); presets.add("custom");
        }
        // If the current preset is not listed, for example custom with no layout file, indexOf
        // gives -1 and no item is checked.
        int checked = presets.indexOf(current);
        new AlertDialog.Builder(this).setTitle("Управление")
            .setSingleChoiceItems(names.toArray(new String[0]), checked, (d, i) -> {
                String picked = presets.get(i); VeilControls.setPreset(LauncherPreferences.DEFAULT_PREF, picked); d.dismiss();
                // As with the compatibility switch, preparation reruns with the new preset and
                // launched blocks the automatic start.
                ready = false; launched = true; prepare(); Toast.makeText(this, "Управление: " + names.get(i).toLowerCase(), Toast.LENGTH_SHORT).show(); })
            .setNegativeButton("Отмена", null).show();
    }
    private void about() {
        // The positive button opens the source and licence page in a browser.
        new AlertDialog.Builder(this).setTitle("Пелена · 1.0.73")
            .setMessage("Клиент сервера The Veil.\n\nСреда запуска использует открытый код Amethyst и PojavLauncher (LGPL-3.0), OpenJDK и LWJGL. Исходники, лицензии и сборочные инструкции доступны на сайте.")
            .setPositiveButton("Исходники и лицензии", (d, w) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://misthaven.example/android-source/"))))
            .setNegativeButton("Закрыть", null).show();
    }
    private void shareLog() {
        // Sharing goes through the same log screen as the main log button.
        VeilLogActivity.open(this);
    }
    private static void log(Throwable t) {
        // Logging needs a live activity for its files directory; with none, the error is dropped.
        VeilActivity a = current.get(); if (a == null) return;
        // Append mode lets traces from several failures accumulate in preparation.log.
        try (PrintWriter w = new PrintWriter(new FileOutputStream(new File(a.getFilesDir(), "preparation.log"), true))) { t.printStackTrace(w); }
        catch (IOException ignored) {}
    }
}
