/*
 * Runs the launcher's only screen. It loads the local config and the saved login, shows a fallback
 * state at once, then fetches remote info (announcement, links, slides, news, ban and version
 * data) on a background pool and redraws on the main thread. While the screen is resumed, three
 * self-rescheduling handler tasks ping the game server, poll live change counters and refetch
 * remote info; counter changes trigger status checks that can raise ban or maintenance dialogs and
 * cancel a run. Play and repair run a LaunchPipeline on its own thread, which reports progress
 * through a coalesced main-thread update and ends in finishRun. The shared remote field is
 * replaced as a whole and copied into a local by each reader.
 */
package net.lannovan.launcher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.telvira.pojavlaunch.BaseActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.services.ProgressServiceKeeper;
import net.telvira.pojavlaunch.tasks.AsyncVersionList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LannoVan Launcher — the single screen of the launcher: login, server
 * status, links, news and the launch/repair flow.
 */
public class PocketLauncherActivity extends BaseActivity {

    /**
     * Interval between game-server pings while resumed; the first ping is posted with no delay in
     * onResume.
     */
    private static final long PING_MS = 30_000;
    /**
     * Interval between live-counter polls; it is also the delay before the first poll after
     * resuming.
     */
    private static final long LIVE_MS = 10_000;
    /**
     * Interval between remote-info refetches; after a resume the first refetch waits a full
     * interval, since onCreate already fetched once.
     */
    private static final long REFRESH_MS = 300_000;
    /**
     * Request code sent with the microphone permission request from the settings dialog.
     */
    private static final int REQ_MIC = 7101;

    /**
     * Main-thread handler for the periodic tasks, the coalesced progress update and the delayed
     * process exit, so view writes posted through it run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by API calls, pings, registration and image downloads; with three threads, a fourth
     * job waits in the queue until one finishes.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);

    /**
     * Local configuration, also the base that RemoteInfo falls back to when no remote JSON is
     * given.
     */
    private LauncherConfig cfg;
    /**
     * Persisted player preferences: username, remember flag, optional saved password and
     * auto-join.
     */
    private PlayerSettings settings;
    /**
     * Volatile because pool threads replace it while the UI thread reads it; readers copy it into
     * a local first, so one render or ping works from a single object.
     */
    private volatile RemoteInfo remote;
    /**
     * Registered with ProgressKeeper in onCreate and removed again in onDestroy.
     */
    private ProgressServiceKeeper serviceKeeper;

    // views
    private EditText username, password;
    private CheckBox remember;
    private Button play, cancelBtn, settingsBtn, repairBtn;
    /**
     * Holds the progress text and bar; visible only while a run is busy.
     */
    private View progressBox;
    private TextView progressText, serverName, serverStatus, serverPing,
        announcement, register, forgot, newsTitle, versionText;
    private ProgressBar progressBar;
    private View statusDot;
    /**
     * Both containers are cleared and rebuilt on every render.
     */
    private LinearLayout links, news;

    // state
    private volatile boolean busy;
    /**
     * Thread of the current launch run; null when idle and cleared in finishRun. cancelRun
     * interrupts it.
     */
    private Thread pipelineThread;
    /**
     * start replaces this with a new instance for each run and hands that instance to the
     * pipeline, so a cancel set on an earlier run cannot carry into the next one.
     */
    private AtomicBoolean cancel = new AtomicBoolean();
    /**
     * Token from the last run that returned one; sent with status checks and empty until then.
     */
    private String sessionToken = "";
    /**
     * Last live-poll response; null until the first successful poll, which only records a
     * baseline.
     */
    private JSONObject lastLive;
    /**
     * Kept so each dialog can be dismissed later or not shown twice.
     */
    private AlertDialog banDialog, maintDialog, updateDialog;
    /**
     * True between onResume and onPause; the periodic tasks reschedule themselves only while it is
     * set.
     */
    private boolean resumed;

    /**
     * Config and settings are loaded and a config-only RemoteInfo is built before bind and render,
     * so the first render has data with no network at all.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_pocket_launcher);

        cfg = LauncherConfig.get(this);
        settings = new PlayerSettings(this);
        // Set before any call below goes through the shared Net client.
        Net.setUserAgent(cfg.userAgent());
        // A null JSON makes RemoteInfo answer from the local config alone.
        remote = new RemoteInfo(cfg, null); // fallback to local config

        // Views must be bound before they are filled from settings and before render writes to
        // them.
        bind();

        serviceKeeper = new ProgressServiceKeeper(this);
        // The keeper is told about changes in the running task count for as long as this screen
        // lives.
        ProgressKeeper.addTaskCountListener(serviceKeeper);

        username.setText(settings.username());
        remember.setChecked(settings.remember());
        // The password field is filled only when one was saved earlier.
        if (settings.hasSavedPassword()) {
            password.setText(settings.savedPassword());
        }
        versionText.setText(getString(R.string.lannovan_version, "1.0.1"));
        render(); // show the fallback before the network answers

        // Seed the stock version-list cache if it is still empty.
        if (ExtraCore.getValue("release_table") == null) {
            // The callback stores only a non-null list, so a failed fetch leaves the key empty and
            // the next onCreate tries again.
            new AsyncVersionList().getVersionList(version -> {
                if (version != null) ExtraCore.setValue("release_table", version);
            }, false);
        }

        // First remote fetch; it returns at once when no API is configured.
        refreshRemote();
        // May show a one-time low-memory dialog.
        warnLowRam();

        // The intent that started the screen may carry a game-closed message.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An instance that is already running gets new intents here instead of in onCreate.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** Shows the "game closed" message passed in the intent, once. */
    private void handleIntent(Intent intent) {
        // A null intent and a missing or empty extra both end without a dialog.
        String crashLog = intent != null ? intent.getStringExtra("lannovan.closed") : null;
        if (crashLog == null || crashLog.isEmpty()) return;

        intent.removeExtra("lannovan.closed"); // never replay the dialog
        new AlertDialog.Builder(this)
            .setTitle(R.string.lannovan_closed_title)
            .setMessage(crashLog)
            .setPositiveButton(R.string.lannovan_ok, null)
            .show();
        // Re-queries ban and maintenance state for the typed username after the game has closed.
        checkStatus();
    }

    // ---- lifecycle -----------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Set before posting, so each task reschedules itself when it first runs.
        resumed = true;
        // The ping runs right away; the live poll and the refresh wait their intervals.
        handler.post(pingTask);
        handler.postDelayed(liveTask, LIVE_MS);
        handler.postDelayed(refreshTask, REFRESH_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag alone would still leave one queued run of each task; the removals
        // below drop those queued runs now.
        resumed = false;
        handler.removeCallbacks(pingTask);
        handler.removeCallbacks(liveTask);
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the keeper from being called after this screen is gone.
        ProgressKeeper.removeTaskCountListener(serviceKeeper);
        // shutdownNow interrupts running pool jobs and rejects new ones.
        io.shutdownNow();
        // A run still going ends with its screen.
        cancelRun();
    }

    // ---- wiring --------------------------------------------------------

    private void bind() {
        username = findViewById(R.id.pd_username);
        password = findViewById(R.id.pd_password);
        remember = findViewById(R.id.pd_remember);
        play = findViewById(R.id.pd_play);
        cancelBtn = findViewById(R.id.pd_cancel);
        settingsBtn = findViewById(R.id.pd_settings);
        repairBtn = findViewById(R.id.pd_repair);
        progressBox = findViewById(R.id.pd_progress_box);
        progressText = findViewById(R.id.pd_progress_text);
        progressBar = findViewById(R.id.pd_progress_bar);
        statusDot = findViewById(R.id.pd_status_dot);
        serverName = findViewById(R.id.pd_server_name);
        serverStatus = findViewById(R.id.pd_server_status);
        serverPing = findViewById(R.id.pd_server_ping);
        announcement = findViewById(R.id.pd_announcement);
        register = findViewById(R.id.pd_register);
        forgot = findViewById(R.id.pd_forgot);
        links = findViewById(R.id.pd_links);
        news = findViewById(R.id.pd_news);
        newsTitle = findViewById(R.id.pd_news_title);
        versionText = findViewById(R.id.pd_version);

        // Play and repair share start; the flag picks repair mode, which skips the username and
        // password check.
        play.setOnClickListener(v -> start(false));
        repairBtn.setOnClickListener(v -> start(true));
        cancelBtn.setOnClickListener(v -> cancelRun());
        // Done on the password keyboard starts a normal launch; returning true marks the action as
        // handled, and any other action is passed on.
        password.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                start(false);
                return true;
            }
            return false;
        });
        register.setOnClickListener(v -> showRegister());
        // The link is read from the remote info at click time; openUrl ignores anything that is
        // not a web URL.
        forgot.setOnClickListener(v -> openUrl(remote.link("website")));
        settingsBtn.setOnClickListener(v -> showSettings());
    }

    // ---- remote --------------------------------------------------------

    private void refreshRemote() {
        // With no API configured the screen keeps the local fallback.
        if (!cfg.apiConfigured()) return;
        io.execute(() -> {
            try {
                JSONObject json = Api.info(this);
                // A reply without ok=true is dropped, so the previous remote info stays in place.
                if (!json.optBoolean("ok", false)) return;
                final RemoteInfo fresh = new RemoteInfo(cfg, json);
                // Replaced on the pool thread before render is posted, so the render below reads
                // the new object.
                remote = fresh;
                runOnUiThread(() -> {
                    render();
                    if (fresh.ban != null) {
                        showBan(fresh.ban);
                    } else {
                        hideBan(); // an unban must not leave a stale block up
                    }
                    String min = fresh.minLauncherVersion();
                    // A negative result from compareVersions is taken to mean the running version
                    // is behind the minimum; an empty minimum skips the check.
                    if (!min.isEmpty() && LaunchPipeline.compareVersions("1.0.1", min) < 0) {
                        showUpdate(min, fresh.downloadUrl());
                    }
                    if (fresh.maintenance) {
                        // the status call carries the maintenance message
                        checkStatus();
                    }
                });
            } catch (Exception e) {
                // offline: only fill the announcement if nothing is shown
                runOnUiThread(() -> {
                    // Written only when empty, so text from the local config or an earlier fetch
                    // is not replaced by the offline notice.
                    if (TextUtils.isEmpty(announcement.getText())) {
                        announcement.setText(R.string.lannovan_api_offline);
                    }
                });
            }
        });
    }

    private void ping() {
        // Copied once so host and port come from the same object even if remote is replaced
        // meanwhile.
        final RemoteInfo r = remote;
        io.execute(() -> {
            // Blocks a pool thread until the ping returns; the result is applied on the UI thread.
            ServerPing.Result result = ServerPing.ping(r.serverHost(), r.serverPort(), 5000);
            runOnUiThread(() -> {
                // A new oval is built for each result, coloured by the online flag.
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(ContextCompat.getColor(this,
                    result.online ? R.color.lannovan_ok : R.color.lannovan_bad));
                statusDot.setBackground(dot);
                serverStatus.setText(result.online
                    ? getString(R.string.lannovan_server_online, result.players, result.max)
                    : getString(R.string.lannovan_server_offline));
                // Latency shows only when online; the empty text clears the value from an earlier
                // online ping.
                serverPing.setText(result.online ? result.latency + " ms" : "");
            });
        });
    }

    private void pollLive() {
        // No API means no live counters to poll.
        if (!cfg.apiConfigured()) return;
        io.execute(() -> {
            final JSONObject live;
            try {
                live = Api.live(this);
            } catch (Exception e) {
                // A failed poll leaves lastLive as it was, so the next good poll is compared with
                // the last good one.
                return; // offline: keep whatever is shown
            }
            JSONObject prev = lastLive;
            lastLive = live;
            // The first successful poll only records the baseline and triggers nothing.
            if (prev == null) return;

            // optLong gives 0 for a missing key, so a counter that disappears counts as a change
            // only if it was nonzero. Example: ban 4 before and 5 now leads to a status check.
            if (live.optLong("ban") != prev.optLong("ban")) runOnUiThread(this::checkStatus);
            // A content change both re-checks status and refetches remote info, which redraws the
            // screen.
            if (live.optLong("content") != prev.optLong("content")) {
                runOnUiThread(() -> { checkStatus(); refreshRemote(); });
            }
        });
    }

    private void checkStatus() {
        if (!cfg.apiConfigured()) return;
        // Name and token are read on the UI thread before the job is queued, because views must
        // not be touched from the pool.
        final String name = username.getText().toString().trim();
        final String token = sessionToken;
        io.execute(() -> {
            final JSONObject status;
            try {
                status = Api.status(this, token, name);
            } catch (Exception e) {
                return;
            }
            // A failed call or a reply without ok=true leaves the dialogs as they are.
            if (!status.optBoolean("ok", false)) return;
            final JSONObject ban = status.optJSONObject("ban");
            final JSONObject maint = status.optJSONObject("maintenance");
            runOnUiThread(() -> {
                if (ban != null) {
                    // Ban details come from the reply; a running launch is cancelled too.
                    showBan(ban);
                    if (busy) cancelRun();
                } else {
                    hideBan();
                }
                // The maintenance message may be empty; showMaintenance then falls back to the
                // title text.
                if (maint != null) {
                    showMaintenance(maint.optString("message", ""));
                    if (busy) cancelRun();
                } else if (maintDialog != null) {
                    maintDialog.dismiss();
                    maintDialog = null;
                }
            });
        });
    }

    private void cancelRun() {
        // The flag is set first, then the thread is interrupted, so the pipeline sees one or the
        // other. When idle this does nothing that matters: the flag belongs to a finished run and
        // the thread field is null.
        cancel.set(true);
        // Copied into a local so the null check and the interrupt use the same reference.
        Thread t = pipelineThread;
        if (t != null) t.interrupt();
    }

    // Periodic tasks; each reschedules itself only while the activity is resumed.
    private final Runnable pingTask = new Runnable() {
        // Each task is posted only while resumed; the check here stops a run that was already
        // queued during onPause from starting the loop again.
        @Override public void run() {
            ping();
            if (resumed) handler.postDelayed(this, PING_MS);
        }
    };

    private final Runnable liveTask = new Runnable() {
        @Override public void run() {
            pollLive();
            if (resumed) handler.postDelayed(this, LIVE_MS);
        }
    };

    private final Runnable refreshTask = new Runnable() {
        @Override public void run() {
            refreshRemote();
            if (resumed) handler.postDelayed(this, REFRESH_MS);
        }
    };

    // ---- render --------------------------------------------------------

    private int dp(float value) {
        // Converts dp to pixels for the screen density and truncates. Example: 12 dp at density
        // 2.0 gives 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void render() {
        // One snapshot feeds the whole redraw, so the name, links and news all come from the same
        // remote info.
        final RemoteInfo r = remote;
        serverName.setText(r.serverName());
        announcement.setText(r.announcement);
        announcement.setSelected(true); // enables the marquee

        // A missing enabled flag counts as enabled; INVISIBLE keeps the link's space in the
        // layout.
        register.setVisibility(r.register.optBoolean("enabled", true) ? View.VISIBLE : View.INVISIBLE);
        // GONE removes the forgot link and its space when no website link exists.
        forgot.setVisibility(r.link("website").isEmpty() ? View.GONE : View.VISIBLE);

        // Link row — only links the config actually provides.
        links.removeAllViews();
        // Pairs of config key and button label; buttons are added in this order.
        String[][] defs = {
            {"website", getString(R.string.lannovan_links_website)},
            {"topup", getString(R.string.lannovan_links_topup)},
            {"discord", getString(R.string.lannovan_links_discord)},
            {"facebook", getString(R.string.lannovan_links_facebook)},
        };
        for (String[] def : defs) {
            String url = r.link(def[0]);
            if (!isWebUrl(url)) continue; // only real web links become buttons

            Button b = new Button(this);
            b.setText(def[1]);
            b.setAllCaps(false);
            b.setTextColor(ContextCompat.getColor(this, R.color.lannovan_lilac));
            b.setBackgroundResource(R.drawable.lannovan_button_outline);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Width 0 with weight 1 splits the row evenly among the buttons that pass the check.
            // Example: three valid links each get a third.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(42), 1f);
            // The margin goes only between buttons, never before the first.
            if (links.getChildCount() > 0) lp.setMarginStart(dp(8));
            b.setOnClickListener(v -> openUrl(url));
            links.addView(b, lp);
        }

        // News — slides first, then news posts, at most six cards.
        news.removeAllViews();
        // One count covers both loops and caps the total at six cards. Example: 4 slides and 5
        // posts give 4 slide cards and 2 news cards. Null entries are skipped and not counted.
        int shown = 0;
        for (int i = 0; i < r.slides.length() && shown < 6; i++) {
            JSONObject slide = r.slides.optJSONObject(i);
            if (slide == null) continue;

            // A YouTube slide with a videoId links to its watch page; any other slide uses its
            // url, which may be empty, and addNewsCard then makes the card unclickable.
            String link = "youtube".equals(slide.optString("type")) && !slide.optString("videoId").isEmpty()
                ? "https://www.youtube.com/watch?v=" + slide.optString("videoId")
                : slide.optString("url", "");

            String image = slide.optString("image", "");
            // A YouTube slide with no image of its own uses the video's thumbnail URL.
            if (image.isEmpty() && "youtube".equals(slide.optString("type"))) {
                image = "https://i.ytimg.com/vi/" + slide.optString("videoId") + "/hqdefault.jpg";
            }
            addNewsCard(slide.optString("title", ""), slide.optString("text", ""), "", image, link);
            shown++;
        }
        for (int i = 0; i < r.news.length() && shown < 6; i++) {
            JSONObject post = r.news.optJSONObject(i);
            if (post == null) continue;
            JSONArray images = post.optJSONArray("images");
            // News posts get no title and show only their first image.
            addNewsCard("", plainNews(post.optString("text", "")), newsMeta(post),
                images != null ? images.optString(0, "") : "", "");
            shown++;
        }
        // The News heading is hidden when no card was added.
        newsTitle.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }

    // Strips Discord-style markup: bold/underline/code marks and subtext or
    // heading markers are removed, list markers become bullets.
    static String plainNews(String markup) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty lines, so blank lines between paragraphs survive the
        // rebuild. Example: "**Hi**\n- item" becomes "Hi\n• item".
        for (String line : markup.split("\n", -1)) {
            // Bold marks are stripped first, so "**bold** text" cannot be read as a "*" bullet by
            // the regex below.
            line = line.replace("**", "").replace("__", "").replace("`", "");
            line = line.replaceAll("^\\s*-#\\s+", ""); // discord subtext marker
            line = line.replaceAll("^\\s*#{1,3}\\s+", ""); // heading → plain
            // Both "-" and "*" followed by whitespace become a bullet.
            line = line.replaceAll("^(\\s*)[-*]\\s+", "$1• "); // bullet → •
            if (out.length() > 0) out.append('\n');
            out.append(line.trim());
        }
        // The final trim drops blank lines at the start and end.
        return out.toString().trim();
    }

    /** "author · date" in the device locale; unparsable dates pass through. */
    private String newsMeta(JSONObject post) {
        String author = post.optString("author", "");
        String date = post.optString("date", "");
        try {
            // The first 19 characters are parsed as a UTC timestamp, so anything after the
            // seconds, such as fractions or a zone marker, is cut off before parsing.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = in.parse(date.length() >= 19 ? date.substring(0, 19) : date);
            if (parsed != null) {
                // Reformatted in the device's default locale and time zone; a failed parse keeps
                // the raw string, empty included.
                date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(parsed);
            }
        } catch (Exception ignored) {
            // keep the raw string
        }
        // With an empty author only the date is returned.
        return author.isEmpty() ? date : author + " · " + date;
    }

    private void addNewsCard(String title, String text, String meta, String imageUrl, String link) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.lannovan_card);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);

        // The image view is added first and filled later by loadImage, so the card shows before
        // its picture arrives.
        if (isWebUrl(imageUrl)) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));
            loadImage(imageUrl, image);
        }
        if (!title.isEmpty()) card.addView(text(title, 15, R.color.lannovan_text, true));
        if (!text.isEmpty()) {
            TextView body = text(text, 13, R.color.lannovan_lilac, false);
            // The body is capped at eight lines and ends with an ellipsis when longer.
            body.setMaxLines(8);
            body.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(body);
        }
        // Empty title, body and meta are skipped, so a card can hold just an image.
        if (!meta.isEmpty()) card.addView(text(meta, 11, R.color.lannovan_muted, false));

        // The card is clickable only with a web link.
        if (isWebUrl(link)) card.setOnClickListener(v -> openUrl(link));
        news.addView(card, lp);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(ContextCompat.getColor(this, color));
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        // The 4 dp top padding spaces the stacked lines of a card.
        t.setPadding(0, dp(4), 0, 0);
        return t;
    }

    private void loadImage(String url, ImageView target) {
        io.execute(() -> {
            // try-with-resources closes the response on every path, including early returns.
            try (Response response = Net.client()
                .newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) return;
                byte[] data = response.body().bytes();
                // Decode subsampled so large images stay small in memory.
                android.graphics.BitmapFactory.Options bounds =
                    new android.graphics.BitmapFactory.Options();
                // The first decode reads only the dimensions and allocates no pixels.
                bounds.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // The sample doubles while halving again would still leave at least 720 px of
                // width. Example: 3000 px wide gives sample 4, decoded at 750 px; widths below
                // 1440 stay at sample 1.
                int sample = 1;
                while (bounds.outWidth / (sample * 2) >= 720) sample *= 2;
                android.graphics.BitmapFactory.Options opts =
                    new android.graphics.BitmapFactory.Options();
                opts.inSampleSize = sample;
                Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                // The bitmap is set on the UI thread; a null result from a failed decode is
                // dropped.
                if (bitmap != null) runOnUiThread(() -> target.setImageBitmap(bitmap));
            } catch (Exception e) {
                // decorative; silently absent
            }
        });
    }

    private static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    private void openUrl(String url) {
        if (!isWebUrl(url)) return; // only real web links are opened
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // When no app can open the link, the URL is shown in a toast instead.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show(); // nothing handles the intent
        }
    }

    // ---- launch flow ---------------------------------------------------

    private void setBusy(boolean value) {
        // start also checks busy, so disabling the inputs and the flag together stop a second run.
        busy = value;
        play.setEnabled(!value);
        repairBtn.setEnabled(!value);
        settingsBtn.setEnabled(!value);
        username.setEnabled(!value);
        password.setEnabled(!value);
        progressBox.setVisibility(value ? View.VISIBLE : View.GONE);
        if (value) {
            progressText.setText("");
            // Each run starts indeterminate until the pipeline reports a percent.
            progressBar.setIndeterminate(true);
        }
    }

    // Download callbacks arrive per chunk: coalesce UI writes to ~16Hz
    // instead of a runOnUiThread per chunk.
    private volatile String pendingText;
    /**
     * Latest values from the pipeline thread, volatile so the posted runnable reads what was
     * written last.
     */
    private volatile int pendingPercent;
    /**
     * True while an update is queued, so at most one post is pending at any time.
     */
    private final AtomicBoolean progressPosted = new AtomicBoolean();

    /**
     * Each call overwrites the pending values, but only the first call after a flush queues a
     * post, 60 ms later, that shows the newest values. Example: 50 chunk callbacks within 60 ms
     * give one UI write. The flag is cleared before the values are read, so a report arriving
     * during the write queues another post instead of being lost.
     */
    private void onProgress(String text, int percent) {
        pendingText = text;
        pendingPercent = percent;
        if (progressPosted.compareAndSet(false, true)) {
            handler.postDelayed(() -> {
                progressPosted.set(false);
                progressText.setText(pendingText);
                int p = pendingPercent;
                // A negative percent shows the bar as indeterminate; values above 100 are clamped.
                progressBar.setIndeterminate(p < 0);
                if (p >= 0) progressBar.setProgress(Math.min(100, p));
            }, 60);
        }
    }

    private void start(boolean repair) {
        // Ignored while a run is going.
        if (busy) return;
        final String name = username.getText().toString().trim();
        final String pass = password.getText().toString();
        // Only a normal launch needs both fields; repair runs with whatever is typed.
        if (!repair && (name.isEmpty() || pass.isEmpty())) {
            Toast.makeText(this, "กรุณากรอกชื่อผู้ใช้และรหัสผ่าน", Toast.LENGTH_SHORT).show();
            return;
        }
        // Read on the UI thread, before the worker thread starts.
        final boolean stayLogged = remember.isChecked();

        setBusy(true);
        // A new flag for this run; the pipeline gets this exact instance through cancelFlag.
        cancel = new AtomicBoolean();
        final RemoteInfo snapshot = remote;
        final AtomicBoolean cancelFlag = cancel;
        pipelineThread = new Thread(() -> {
            LaunchPipeline pipeline = new LaunchPipeline(this, snapshot, this::onProgress, cancelFlag);
            LaunchPipeline.Outcome outcome = pipeline.run(name, pass, repair);
            // Login data is saved only after a normal launch that logged in; repair leaves stored
            // credentials alone.
            if (!repair && pipeline.loggedIn) {
                settings.saveLogin(pipeline.player, stayLogged, pass);
            }
            // Kept for later status checks; a run that returns no token leaves the earlier one in
            // place.
            if (pipeline.token != null) sessionToken = pipeline.token;
            // The result is handed to the UI thread, where finishRun updates the views.
            runOnUiThread(() -> finishRun(outcome, repair));
        }, "lannovan-launch");
        pipelineThread.start();
    }

    private void finishRun(LaunchPipeline.Outcome outcome, boolean repair) {
        // A screen destroyed during the run has no window left to show the result on.
        if (isDestroyed()) return;
        // Clears busy, which re-enables the inputs and hides the progress box.
        setBusy(false);
        pipelineThread = null;

        // Moved packs are reported even when the run failed.
        if (!outcome.movedPacks.isEmpty()) {
            Toast.makeText(this,
                getString(R.string.lannovan_packs_moved, TextUtils.join(", ", outcome.movedPacks)),
                Toast.LENGTH_LONG).show();
        }

        if (!outcome.ok) {
            // A null code falls through to the generic error dialog.
            switch (outcome.code != null ? outcome.code : "") {
                case "CANCELLED":
                    Toast.makeText(this, outcome.error, Toast.LENGTH_SHORT).show();
                    break;
                case "MAINTENANCE":
                    showMaintenance(outcome.maintenanceMessage);
                    break;
                case "OUTDATED":
                    showUpdate(outcome.minVersion, outcome.downloadUrl);
                    break;
                case "BANNED":
                    // Without ban details the ban is shown as a plain error.
                    if (outcome.ban != null) showBan(outcome.ban);
                    else showError(outcome.error);
                    break;
                default:
                    showError(outcome.error);
            }
            return;
        }

        // Repair, or a run that produced no game intent, ends with a toast and the launcher stays
        // open.
        if (repair || outcome.gameIntent == null) {
            Toast.makeText(this, "ตรวจสอบไฟล์เรียบร้อย ✓", Toast.LENGTH_SHORT).show();
            return;
        }

        // The game starts, this screen finishes, and the process exits 300 ms later.
        startActivity(outcome.gameIntent);
        finish();
        // Let finish() land first before the launcher process exits.
        handler.postDelayed(Tools::fullyExit, 300);
    }

    // ---- dialogs -------------------------------------------------------

    private void showError(String message) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.lannovan_error_title)
            .setMessage(message)
            .setPositiveButton(R.string.lannovan_ok, null)
            .show();
    }

    private void showBan(JSONObject ban) {
        StringBuilder msg = new StringBuilder();
        String reason = ban.optString("reason", "");
        if (!reason.isEmpty()) msg.append(getString(R.string.lannovan_ban_reason, reason)).append('\n');
        String reference = ban.optString("ref", "");
        if (!reference.isEmpty()) msg.append(getString(R.string.lannovan_ban_ref, reference)).append('\n');

        // expiresAt is taken in seconds and multiplied by 1000 for Date; 0 or a missing value
        // shows the forever text.
        long expiresAt = ban.optLong("expiresAt", 0);
        String until = expiresAt > 0
            ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new java.util.Date(expiresAt * 1000))
            : getString(R.string.lannovan_ban_forever);
        msg.append(getString(R.string.lannovan_ban_until, until));

        // An older ban dialog is dismissed, so new details replace it instead of stacking.
        if (banDialog != null) banDialog.dismiss();
        // Not cancelable: back and outside taps do nothing; only Close dismisses it.
        banDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.lannovan_ban_title)
            .setMessage(msg.toString())
            .setCancelable(false)
            .setPositiveButton(R.string.lannovan_close, null)
            .show();
    }

    private void hideBan() {
        // Nothing to do when no ban dialog is up.
        if (banDialog == null) return;
        banDialog.dismiss();
        banDialog = null;
    }

    private void showMaintenance(String message) {
        // Repeated status checks do not stack maintenance dialogs while one is showing.
        if (maintDialog != null && maintDialog.isShowing()) return;
        maintDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.lannovan_maint_title)
            .setMessage(message != null && !message.isEmpty() ? message : getString(R.string.lannovan_maint_title))
            .setPositiveButton(R.string.lannovan_ok, null)
            .show();
    }

    private void showUpdate(String min, String url) {
        // Shown once while open; refetches and failed runs do not stack it.
        if (updateDialog != null && updateDialog.isShowing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle(R.string.lannovan_update_title)
            .setMessage(getString(R.string.lannovan_update_message, min, "1.0.1"))
            .setCancelable(false);
        // The download button appears only for a web URL; Close is always there.
        if (isWebUrl(url)) {
            b.setPositiveButton(R.string.lannovan_update_download, (d, w) -> openUrl(url));
        }
        b.setNegativeButton(R.string.lannovan_close, null);
        updateDialog = b.show();
    }

    private void showRegister() {
        final RemoteInfo r = remote;
        // A missing enabled flag counts as open, the same as render.
        if (!r.register.optBoolean("enabled", true)) {
            showError(getString(R.string.lannovan_register_closed));
            return;
        }
        View form = getLayoutInflater().inflate(R.layout.lannovan_dialog_register, null);
        EditText rUser = form.findViewById(R.id.pd_reg_username);
        EditText rPass = form.findViewById(R.id.pd_reg_password);
        EditText rConfirm = form.findViewById(R.id.pd_reg_confirm);
        EditText rEmail = form.findViewById(R.id.pd_reg_email);
        TextView rError = form.findViewById(R.id.pd_reg_error);
        // The email hint shows whether email is required; a missing flag counts as required.
        rEmail.setHint(r.register.optBoolean("requireEmail", true)
            ? R.string.lannovan_register_email : R.string.lannovan_register_email_optional);

        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.lannovan_register_title)
            .setView(form)
            .setPositiveButton(R.string.lannovan_register_submit, null) // override below to keep the dialog open on error
            .setNegativeButton(R.string.lannovan_cancel, null)
            .create();
        // getButton returns the button only after the dialog is shown, which is why the listener
        // is set in onShow.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final String name = rUser.getText().toString().trim();
            final String pass = rPass.getText().toString();
            final String email = rEmail.getText().toString().trim();
            // The only local check is that both passwords match; every other rule is left to the
            // server.
            if (!pass.equals(rConfirm.getText().toString())) {
                rError.setText(R.string.lannovan_register_mismatch);
                rError.setVisibility(View.VISIBLE);
                return;
            }
            // Disabled until the reply arrives, so one click sends one request.
            v.setEnabled(false);

            io.execute(() -> {
                String failure = null;
                try {
                    JSONObject res = Api.register(this, name, pass, email);
                    if (!res.optBoolean("ok", false)) {
                        // A reply with ok false shows its message, or a fixed fallback text.
                        failure = res.optString("message", "สมัครไม่สำเร็จ");
                    }
                } catch (Exception e) {
                    failure = e.getMessage();
                }
                final String error = failure;
                runOnUiThread(() -> {
                    // The button is turned back on either way, so a failed attempt can be retried.
                    v.setEnabled(true);
                    if (error != null) {
                        rError.setText(error);
                        rError.setVisibility(View.VISIBLE);
                    } else {
                        // On success the new login is copied into the main form, ready for Play.
                        dialog.dismiss();
                        username.setText(name);
                        password.setText(pass);
                        Toast.makeText(this, getString(R.string.lannovan_register_done, name), Toast.LENGTH_LONG).show();
                    }
                });
            });
        }));
        dialog.show();
    }

    // ---- settings ------------------------------------------------------

    private void showSettings() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(12), dp(20), 0);

        CheckBox autoJoin = new CheckBox(this);
        autoJoin.setText(R.string.lannovan_settings_autojoin);
        autoJoin.setChecked(settings.autoJoin());
        // Each toggle is saved at once; there is no separate save step.
        autoJoin.setOnCheckedChangeListener((b, checked) -> settings.setAutoJoin(checked));
        body.addView(autoJoin);

        TextView ram = new TextView(this);
        // Shows the configured RAM allocation next to the device's total memory.
        ram.setText(getString(R.string.lannovan_settings_ram,
            LauncherPreferences.PREF_RAM_ALLOCATION, Tools.getTotalDeviceMemory(this)));
        ram.setPadding(0, dp(8), 0, dp(8));
        body.addView(ram);

        // The button lambdas are built before the dialog exists; they read holder[0] only on
        // click, after show has filled it.
        final AlertDialog[] holder = new AlertDialog[1];
        body.addView(settingsButton(R.string.lannovan_settings_advanced, () -> {
            holder[0].dismiss();
            startActivity(new Intent(this, PocketSettingsActivity.class));
        }));

        // The microphone button is offered only while the permission is not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            body.addView(settingsButton(R.string.preference_ask_for_microphone_title,
                () -> ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC)));
        }

        // The forget button appears only when a password is stored; it also clears the field.
        if (settings.hasSavedPassword()) {
            body.addView(settingsButton(R.string.lannovan_settings_forget, () -> {
                settings.forgetPassword();
                password.setText("");
                holder[0].dismiss();
            }));
        }
        body.addView(settingsButton(R.string.lannovan_settings_logs, () -> Tools.shareLog(this)));

        holder[0] = new AlertDialog.Builder(this)
            .setTitle(R.string.lannovan_settings_title)
            .setView(body)
            .setPositiveButton(R.string.lannovan_close, null)
            .show();
    }

    /**
     * Builds a plain centred button for the settings dialog that runs the given action on click.
     */
    private Button settingsButton(int textRes, Runnable action) {
        Button b = new Button(this);
        b.setText(textRes);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    private void warnLowRam() {
        int total = Tools.getTotalDeviceMemory(this);
        // Returns when the total is unknown (zero or less) or at least 5500.
        if (total <= 0 || total >= 5500) return;
        android.content.SharedPreferences sp =
            getSharedPreferences("lannovan_launcher", MODE_PRIVATE);
        // Shown at most once while this preference is kept: the flag is written before the dialog
        // opens.
        if (sp.getBoolean("lowRamWarned", false)) return;
        sp.edit().putBoolean("lowRamWarned", true).apply();
        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.lannovan_low_ram, total))
            .setPositiveButton(R.string.lannovan_ok, null)
            .show();
    }

    // Keeps the launcher screen out of full-screen mode.
    @Override
    public boolean setFullscreen() {
        // Returning false keeps the launcher screen out of full-screen mode.
        return false;
    }

}
