/*
 * Keeps an editable copy of one account's settings and redraws the whole form from it. begin()
 * takes a saved account as the base, copies its config into a working copy and keeps name, server,
 * version and language as loose strings, unpacks any issues passed in the arguments, and draws.
 * Every edit lands in that copy or those strings and refreshes the save bar, which shows while
 * they differ from the base. save() validates locally, then sends the config and host only when
 * they changed, and handles refused fields, a revision conflict or the saved account, which goes
 * back through begin(). The row sheets and auto-settings blocks work on the same copy through the
 * two Host interfaces and call back to redraw or to store their results.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudEdit;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.auto.Auto;
import gg.melnonix.mobile.cloud.auto.AutoSettings;
import gg.melnonix.mobile.ui.Haptics;

import java.util.ArrayList;
import java.util.List;

/**
 * One account's settings: its name, game server and version, language, anti-AFK, login and timed
 * commands, chat replies with their secrets, the owner, and the inventory, movement, fishing and
 * mining switches. Edits go to a working copy; Save sends it against the revision the screen
 * opened with, and a revision that moved meanwhile shows a reload notice.
 */
public final class CloudSettingsFragment extends CloudScreen
        implements CloudRowSheet.Host, AutoSettingsBlock.Host {

    /**
     * Argument keys: the first names a row to open at start, the second carries packed issues that
     * begin() reads once.
     */
    private static final String ARG_FOCUS = "gg.melnonix.mobile.cloud.SETTINGS_FOCUS";
    private static final String ARG_ISSUES = "gg.melnonix.mobile.cloud.SETTINGS_ISSUES";

    /**
     * mBase is the account as saved when editing began, mOriginal its config in editable form, and
     * mConfig the working copy every edit goes to; dirty() and save() compare the last two.
     */
    private CloudModel.Account mBase;
    private CloudEdit.Config mOriginal;
    private CloudEdit.Config mConfig;
    /**
     * The account fields kept outside the config, as text; host and port are trimmed as typed, and
     * the port stays text until save() parses it.
     */
    private String mName;
    private String mHost;
    private String mPort;
    private String mVersion;
    private String mLang;
    /**
     * Issues from local validation, from the service's refusal or from the opening arguments;
     * draw() marks fields and rows with them, and each new set replaces the old one.
     */
    private final List<CloudEdit.Issue> mIssues = new ArrayList<>();
    /**
     * Version choices, fetched in started(); until they arrive, or if the fetch fails, the version
     * section is left out.
     */
    private CloudModel.Versions mVersions;
    /**
     * mConflict keeps the reload notice up until begin() runs again, mSaving blocks a second save
     * and a discard while a request is out, and mFocused keeps the password sheet from opening
     * more than once.
     */
    private boolean mConflict;
    private boolean mSaving;
    private boolean mFocused;
    private SaveBar mBar;
    /**
     * A callback waiting for item names, run by namesArrived().
     */
    private Runnable mNamesWaiting;

    /** Opens the settings straight at the login password's row. */
    public static Bundle password(String accountId) {
        // The focus value is read by begin() after its first draw.
        Bundle b = args(accountId);
        b.putString(ARG_FOCUS, "password");
        return b;
    }

    /** Opens the settings with fields marked by a refused save elsewhere. */
    public static Bundle marked(String accountId, List<CloudEdit.Issue> issues) {
        Bundle b = args(accountId);
        ArrayList<String> packed = new ArrayList<>();
        // Each issue becomes four lines: place, index, field, problem. An issue at place commands
        // and index 2 packs as "commands\n2\n" followed by its field and problem; begin() splits
        // with a limit of four so a problem with its own line breaks stays whole.
        for (CloudEdit.Issue i : issues) packed.add(i.place + "\n" + i.index + "\n" + i.field + "\n" + i.problem);
        b.putStringArrayList(ARG_ISSUES, packed);
        return b;
    }

    @Override
    protected void created(View view) {
        mHeader.setTitle(getString(R.string.projects_cloud_settings));
        // The first action discards edits by restarting from the saved base, ignored while a save
        // is in flight; the second saves.
        mBar = new SaveBar(view.getContext(), mBottom, () -> {
            if (mBase != null && !mSaving) begin(mBase);
        }, this::save);
    }

    @Override
    protected void started() {
        // Versions are asked for only while none are held; on success the form is redrawn if the
        // screen is still alive, and a failure is ignored so the section just stays hidden.
        if (mVersions == null) {
            mService.versions(new CloudService.Result<CloudModel.Versions>() {
                @Override public void ok(CloudModel.Versions versions) {
                    mVersions = versions;
                    if (alive()) draw();
                }

                @Override public void failed(CloudProblem problem) { }
            });
        }
    }

    @Override
    protected void render() {
        CloudModel.Account account = account();
        // Until the account is there, a spinner fills the content.
        if (account == null) {
            LinearLayout content = clear();
            if (content != null) content.addView(CloudUi.loading(ctx()));
            return;
        }
        mHeader.setCaption(account.name);
        // Editing starts only the first time an account shows up; later renders keep the working
        // copy, so a refreshed account doesn't wipe unsaved edits.
        if (mConfig == null) begin(account);
    }

    /** Starts editing from an account as saved. */
    private void begin(CloudModel.Account account) {
        // Also the reset path: discard, load latest and a successful save all pass through here,
        // which rebases the dirty comparison and clears the conflict.
        mBase = account;
        mOriginal = CloudEdit.from(account.config);
        mConfig = mOriginal.copy();
        mName = account.name;
        mHost = account.server.host;
        mPort = String.valueOf(account.server.port);
        mVersion = account.version;
        mLang = account.lang;
        mConflict = false;
        mIssues.clear();
        Bundle args = getArguments();
        // Packed issues are unpacked into mIssues and then removed from the arguments, so a later
        // begin() after a save or discard doesn't bring back marks from the refused save
        // elsewhere.
        ArrayList<String> packed = args == null ? null : args.getStringArrayList(ARG_ISSUES);
        if (packed != null) {
            for (String p : packed) {
                String[] f = p.split("\n", 4);
                mIssues.add(new CloudEdit.Issue(f[0], Integer.parseInt(f[1]), f[2], f[3]));
            }
            args.remove(ARG_ISSUES);
        }
        draw();
        // Opens the command sheet at the first command whose words are a secret: with commands A
        // (plain) and B (secret) it opens row 1, with commands but no secret one it opens row 0,
        // and with none at all it passes -1, the index the add row uses. mFocused makes this
        // happen once even when begin() runs again.
        if (!mFocused && args != null && "password".equals(args.getString(ARG_FOCUS))) {
            mFocused = true;
            int row = 0;
            for (int i = 0; i < mConfig.commands.size(); i++) {
                if (mConfig.commands.get(i).words.secretKind()) { row = i; break; }
            }
            CloudRowSheet.command(this, mConfig.commands.isEmpty() ? -1 : row);
        }
    }

    private boolean dirty() {
        // Dirty when the working config differs from the original or any loose field differs from
        // the base; nothing is dirty before begin() has set a base.
        return mBase != null && (!mConfig.same(mOriginal) || !mName.equals(mBase.name) || serverChanged()
                || !mVersion.equals(mBase.version) || !mLang.equals(mBase.lang));
    }

    private void bar() {
        boolean dirty = dirty();
        // The dirty flag goes to holdBack(); the save bar stays shown while a save is in flight
        // even if nothing differs any more.
        holdBack(dirty);
        mBar.set(dirty || mSaving, mSaving, getString(R.string.projects_cloud_settings_dirty));
    }

    private void draw() {
        // Rebuilds the whole form on every call; clear() may give no container, and nothing is
        // drawn before begin() has set up the copy.
        LinearLayout content = clear();
        CloudModel.Account account = account();
        if (content == null || mConfig == null || account == null) return;
        Context c = ctx();
        // A refused revision shows a notice with a button that restarts editing from the latest
        // account held, dropping the current edits.
        if (mConflict) {
            content.addView(CloudUi.notice(c, R.drawable.projects_ic_warning_circle, R.color.projects_gold_300,
                    getString(R.string.projects_cloud_settings_conflict)));
            content.addView(CloudUi.textButton(c, getString(R.string.projects_cloud_settings_load_latest), v -> {
                CloudModel.Account latest = account();
                if (latest != null) begin(latest);
            }), new LinearLayout.LayoutParams(-2, -2));
        }
        // General issues for fields that have an input here (see known()) show under that input
        // instead; every other general issue gets its own notice at the top, and row issues show
        // on their rows.
        for (CloudEdit.Issue issue : mIssues) {
            if (!"general".equals(issue.place) || known(issue.field)) continue;
            content.addView(CloudUi.notice(c, R.drawable.projects_ic_warning_circle, R.color.projects_flare_400,
                    CloudWords.issue(c, issue, mService.limits())));
        }

        content.addView(CloudUi.section(c, getString(R.string.projects_cloud_edit_account)));
        LinearLayout main = CloudUi.group(c);
        // Typing writes straight into the copy and only refreshes the bar, without a redraw, so
        // the input being typed in isn't rebuilt under the cursor.
        main.addView(field(c, R.string.projects_cloud_edit_name, "name", mName, InputType.TYPE_CLASS_TEXT,
                text -> mName = text).view);
        main.addView(field(c, R.string.projects_cloud_edit_server, "server", mHost,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, text -> mHost = text.trim()).view);
        main.addView(field(c, R.string.projects_cloud_edit_port, "port", mPort, InputType.TYPE_CLASS_NUMBER,
                text -> mPort = text.trim()).view);
        main.addView(field(c, R.string.projects_cloud_edit_owner, "owner", mConfig.owner,
                InputType.TYPE_CLASS_TEXT, text -> mConfig.owner = text.trim()).view);
        content.addView(main);

        // chosen stays -1 when the current version is not among the offered values, and then no
        // row shows a check until one is picked.
        if (mVersions != null && !mVersions.versions.isEmpty()) {
            content.addView(CloudUi.section(c, getString(R.string.projects_cloud_edit_version)));
            CharSequence[] labels = new CharSequence[mVersions.versions.size()];
            int chosen = -1;
            for (int i = 0; i < labels.length; i++) {
                labels[i] = mVersions.versions.get(i).label;
                if (mVersions.versions.get(i).value.equals(mVersion)) chosen = i;
            }
            LinearLayout versions = CloudUi.group(c);
            versions.addView(CloudUi.choices(c, labels, chosen, i -> {
                mVersion = mVersions.versions.get(i).value;
                bar();
            }));
            content.addView(versions);
        }
        // Any language other than "en" shows the first segment; picking sets "tr" or "en".
        content.addView(CloudUi.segmented(c, new CharSequence[]{getString(R.string.projects_plus_lang_tr),
                getString(R.string.projects_plus_lang_en)}, "en".equals(mLang) ? 1 : 0, i -> {
            mLang = i == 1 ? "en" : "tr";
            bar();
        }));

        LinearLayout afk = CloudUi.group(c);
        afk.addView(CloudUi.toggle(c, getString(R.string.projects_cloud_edit_anti_afk), mConfig.antiAfk, on -> {
            mConfig.antiAfk = on;
            bar();
        }));
        // Both delay fields parse through number(), so blank or non-numeric text stores -1; only
        // the minimum carries the antiAfk issue, the maximum passes no key.
        CloudUi.Field min = field(c, R.string.projects_cloud_settings_at_least, "antiAfk", String.valueOf(mConfig.delayMin),
                InputType.TYPE_CLASS_NUMBER, text -> mConfig.delayMin = number(text));
        afk.addView(min.unit(getString(R.string.projects_cloud_settings_seconds)).view);
        afk.addView(field(c, R.string.projects_cloud_settings_at_most, null, String.valueOf(mConfig.delayMax),
                InputType.TYPE_CLASS_NUMBER, text -> mConfig.delayMax = number(text))
                .unit(getString(R.string.projects_cloud_settings_seconds)).view);
        content.addView(afk);

        content.addView(CloudUi.section(c, getString(R.string.projects_cloud_edit_commands)));
        LinearLayout commands = CloudUi.group(c);
        List<View> rows = new ArrayList<>();
        // Each row passes its own index to the sheet so it edits that entry, while the add row
        // passes -1. A disabled command shows an off line unless an issue for it takes the line.
        for (int i = 0; i < mConfig.commands.size(); i++) {
            final int at = i;
            CloudEdit.Command cmd = mConfig.commands.get(i);
            CloudUi.Row row = CloudUi.row(c, R.drawable.projects_ic_terminal, words(cmd.words),
                    v -> CloudRowSheet.command(this, at));
            rowIssue(row, "commands", i, cmd.enabled ? null : getString(R.string.projects_cloud_state_off));
            rows.add(row.view);
        }
        rows.add(CloudUi.addRow(c, getString(R.string.projects_cloud_edit_add_command),
                v -> CloudRowSheet.command(this, -1)).view);
        CloudUi.fill(commands, rows);
        content.addView(commands);

        content.addView(CloudUi.section(c, getString(R.string.projects_cloud_edit_rules)));
        LinearLayout rules = CloudUi.group(c);
        rows = new ArrayList<>();
        for (int i = 0; i < mConfig.rules.size(); i++) {
            final int at = i;
            CloudEdit.Rule rule = mConfig.rules.get(i);
            CloudUi.Row row = CloudUi.row(c, R.drawable.projects_ic_chat, rule.pattern,
                    v -> CloudRowSheet.rule(this, at));
            // A rule's second line is its reply, shown sealed or as its preview when it is a
            // secret.
            rowIssue(row, "rules", i, words(rule.reply));
            rows.add(row.view);
        }
        rows.add(CloudUi.addRow(c, getString(R.string.projects_cloud_edit_add_rule),
                v -> CloudRowSheet.rule(this, -1)).view);
        CloudUi.fill(rules, rows);
        content.addView(rules);

        // Each switch appears only when the account's features allow it and the config holds a
        // value for it; with neither, the gap and the card are left out.
        boolean inventory = account.features.inventory() && mConfig.inventory != null;
        boolean movement = account.features.movementSwitch() && mConfig.movement != null;
        if (inventory || movement) {
            content.addView(CloudUi.gap(c, 16));
            LinearLayout switches = CloudUi.group(c);
            if (inventory) {
                switches.addView(CloudUi.toggle(c, getString(R.string.projects_feat_inventory), mConfig.inventory, on -> {
                    mConfig.inventory = on;
                    bar();
                }));
            }
            if (movement) {
                switches.addView(CloudUi.toggle(c, getString(R.string.projects_feat_movement), mConfig.movement, on -> {
                    mConfig.movement = on;
                    bar();
                }));
            }
            content.addView(switches);
        }
        // Modes the service holds no settings for yet start from the defaults.
        AutoSettingsBlock.Block fishing = null;
        AutoSettingsBlock.Block mining = null;
        if (account.features.autoSwitch("fishing")) {
            fishing = AutoSettingsBlock.fishing(content, this, account.features.fishing,
                    account.features.fishing.on, mConfig.fishing != null ? mConfig.fishing : AutoSettings.Fishing.defaults());
        }
        if (account.features.autoSwitch("mining")) {
            mining = AutoSettingsBlock.mining(content, this, account.features.mining,
                    account.features.mining.on, mConfig.mining != null ? mConfig.mining : AutoSettings.Mining.defaults());
        }
        if (fishing != null && mining != null) AutoSettingsBlock.pair(fishing, mining);
        // Every redraw ends by refreshing the save bar, so sheet edits arriving through changed()
        // also update it.
        bar();
    }

    private interface Typed {
        void typed(String text);
    }

    /** A field whose typing goes to the working copy, marked with the issue under {@code key}. */
    private CloudUi.Field field(Context c, int label, String key, String value, int type, Typed typed) {
        // A null value shows as empty, and a null key skips the issue lookup.
        CloudUi.Field f = CloudUi.field(c, getString(label), value == null ? "" : value, null, type);
        String issue = key == null ? null : issue(key);
        if (issue != null) f.setError(issue);
        EditText input = f.input;
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int d) { }

            @Override public void onTextChanged(CharSequence s, int a, int b, int d) { }

            // Each change writes the text through the callback, clears this field's shown error at
            // once and refreshes the bar; the entry in mIssues stays until the next validation or
            // redraw.
            @Override public void afterTextChanged(Editable s) {
                typed.typed(s.toString());
                f.setError(null);
                bar();
            }
        });
        return f;
    }

    /**
     * Only the first issue matching both place and index is shown, in the warning colour;
     * otherwise the given line shows in grey, and setLine hides it when null or empty.
     */
    private void rowIssue(CloudUi.Row row, String place, int index, String line) {
        for (CloudEdit.Issue issue : mIssues) {
            if (place.equals(issue.place) && issue.index == index) {
                row.setLine(CloudWords.issue(ctx(), issue, mService.limits()), R.color.projects_flare_400);
                return;
            }
        }
        row.setLine(line, R.color.projects_ash_400);
    }

    /**
     * Plain or revealed words show their text; a sealed secret shows its preview if it has one,
     * else the sealed label.
     */
    private String words(CloudEdit.Words w) {
        return w.kind == CloudEdit.Words.Kind.PLAIN || w.revealed ? w.text
                : w.preview != null ? w.preview : getString(R.string.projects_cloud_secret_sealed);
    }

    /**
     * Fields listed here, and any starting with fishing or mining, are shown beside their own
     * inputs, so draw() gives them no top notice.
     */
    private static boolean known(String field) {
        switch (field) {
            case "name": case "server": case "port": case "owner": case "antiAfk":
                return true;
            default:
                return field.startsWith("fishing") || field.startsWith("mining");
        }
    }

    /**
     * Trims, then parses: " 30 " gives 30, while blank or non-numeric text such as "3o" gives -1.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // -- Save ------------------------------------------------------------------------------

    private void save() {
        CloudModel.Account account = account();
        // Nothing happens before editing has started, without an account, or while a save is
        // already out.
        if (mBase == null || account == null || mSaving) return;
        mIssues.clear();
        // Local validation runs first against the service's limits and this account's checks; any
        // issue marks the form and stops here without a request.
        mIssues.addAll(CloudEdit.validate(mConfig, mService.limits(), mService.checks(account)));
        if (!mIssues.isEmpty()) {
            Haptics.reject(mBar.saveButton());
            draw();
            toast(getString(R.string.projects_cloud_settings_fix_first));
            return;
        }
        // mSaving is set before the request so the bar shows saving and a second tap is ignored.
        mSaving = true;
        bar();
        boolean moved = serverChanged();
        int port = number(mPort);
        // The host goes only when host or port changed, and the config only when it differs from
        // the original; the name goes trimmed and the port as parsed, -1 if it isn't a number.
        mService.save(mBase, mName.trim(), moved ? mHost : null, port, mVersion, mLang,
                mConfig.same(mOriginal) ? null : mConfig.copy(), new CloudService.Result<CloudService.SaveOutcome>() {
                    @Override public void ok(CloudService.SaveOutcome out) {
                        // mSaving is cleared before the alive check, so the flag doesn't stay set
                        // when the screen is gone.
                        mSaving = false;
                        if (!alive()) return;
                        // Outcomes are checked in order: refused fields, then a revision conflict,
                        // then the saved account, which restarts editing from what the service
                        // returned so the form is no longer dirty.
                        if (!out.issues.isEmpty()) {
                            mIssues.clear();
                            mIssues.addAll(out.issues);
                            Haptics.reject(mBar.saveButton());
                            draw();
                            toast(getString(R.string.projects_cloud_settings_fix_first));
                        } else if (out.conflict != null) {
                            mConflict = true;
                            draw();
                        } else if (out.saved != null) {
                            Haptics.confirm(mBar.saveButton());
                            toast(getString(R.string.projects_plus_saved));
                            begin(out.saved);
                        }
                    }

                    @Override public void failed(CloudProblem problem) {
                        // The bar is redrawn to leave the saving state, then the problem is
                        // reported against the save button.
                        mSaving = false;
                        if (!alive()) return;
                        bar();
                        problem(problem, mBar.saveButton());
                    }
                });
    }

    @Override
    protected void onBack() {
        // Leaves at once when nothing differs; otherwise asks, and only the confirm button leaves.
        if (!dirty()) {
            leaveNow();
            return;
        }
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.projects_cloud_discard_title)
                .setMessage(R.string.projects_cloud_discard_body)
                .setPositiveButton(R.string.projects_cloud_discard_confirm, (d, w) -> leaveNow())
                .setNegativeButton(R.string.projects_cloud_discard_keep, null)
                .show();
    }

    @Override
    protected void namesArrived() {
        // The waiting callback is cleared before it runs, so it runs once and a needNames() made
        // from inside it isn't lost.
        Runnable waiting = mNamesWaiting;
        mNamesWaiting = null;
        if (waiting != null) waiting.run();
    }

    // -- CloudRowSheet.Host ------------------------------------------------------------------

    @Override public Context context() { return requireContext(); }

    @Override public CloudEdit.Config config() { return mConfig; }

    @Override public CloudModel.Limits limits() { return mService.limits(); }

    /**
     * Checks are asked for the current account each time, not the base the edit started from.
     */
    @Override public CloudEdit.Checks checks() { return mService.checks(account()); }

    /**
     * Compares the typed host and port text with the saved server; dirty() uses it, and save()
     * uses it to decide whether the host is sent.
     */
    @Override public boolean serverChanged() {
        return mBase != null && (!mHost.equals(mBase.server.host) || !mPort.equals(String.valueOf(mBase.server.port)));
    }

    @Override public void reveal(@NonNull String rowId, @NonNull CloudService.Result<String> result) {
        mService.reveal(accountId(), rowId, result);
    }

    /**
     * Called after a sheet edits the working copy; the redraw also refreshes the bar.
     */
    @Override public void changed() {
        if (alive()) draw();
    }

    // -- AutoSettingsBlock.Host --------------------------------------------------------------

    @Override public Context ctx() { return super.ctx(); }

    /**
     * Only issues of place general match, by field; the first match is turned into words, and null
     * means there is none.
     */
    @Override public String issue(String key) {
        for (CloudEdit.Issue issue : mIssues) {
            if ("general".equals(issue.place) && key.equals(issue.field)) {
                return CloudWords.issue(ctx(), issue, mService.limits());
            }
        }
        return null;
    }

    /**
     * The auto blocks hand in whole settings objects, which replace the copy's and count towards
     * dirty.
     */
    @Override public void fishing(AutoSettings.Fishing settings) {
        mConfig.fishing = settings;
        bar();
    }

    @Override public void mining(AutoSettings.Mining settings) {
        mConfig.mining = settings;
        bar();
    }

    @Override public String itemName(String blockId) { return super.itemName(blockId); }

    /**
     * Only one waiting callback is held; a second request before names arrive replaces the first.
     */
    @Override public void needNames(Runnable done) {
        mNamesWaiting = done;
        ensureItemNames();
    }

    @Override public void openLimited() {
        mService.openSite(requireActivity(), Auto.limitedPath(ctx()));
    }
}
