/*
 * Builds and runs the add and edit form for an AFK account. A draft kept in a ViewModel is bound
 * to text fields, toggles and a list of up to five login-command rows. Every edit writes straight
 * into that draft and then calls changedNow, which updates back handling and the save bar. created
 * picks the draft: a fresh one when adding, one loaded through mAfk.edit when editing, or the kept
 * one after a rebuild; build then creates every view, and each rebuild bumps mBuilds so late
 * background posts can tell they are stale. Saving checks a trimmed copy and runs add or update on
 * one background thread, storing the outcome in Kept. saveDone then shows problems, leaves when
 * the account is gone, or toasts and leaves on success, either at once or on the next resume.
 */
package gg.melnonix.mobile.afk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkDraft;
import gg.melnonix.mobile.afk.api.AfkDraftException;
import gg.melnonix.mobile.afk.api.AfkLimits;
import gg.melnonix.mobile.afk.api.AfkLoginMode;
import gg.melnonix.mobile.afk.api.AfkProblem;
import gg.melnonix.mobile.afk.api.AfkStartResult;
import gg.melnonix.mobile.afk.api.AfkTexts;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.CardMotion;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.ConfirmDialog;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/**
 * The add/edit form for an AFK account.
 */
public final class AfkEditFragment extends AfkScreen {

    public static final String TAG = "ProjectsAfkEditFragment";

    /**
     * Bundle keys for the account id, which is null when adding, and for the flag that asks build
     * to scroll to the login commands once.
     */
    private static final String ARG_ACCOUNT = "gg.melnonix.mobile.afk.ACCOUNT";
    private static final String ARG_COMMANDS = "gg.melnonix.mobile.afk.COMMANDS";

    // Saves and account scans, off the main thread.
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        // A single daemon worker, so saves and account-directory scans run one after another in
        // the order queued, and the thread never keeps the process alive on its own.
        Thread t = new Thread(r, "ProjectsAfkEdit");
        t.setDaemon(true);
        return t;
    });

    /**
     * Brings background results back onto the UI thread; both phoneNames and save post through it.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /**
     * Scoped to this fragment through ViewModelProvider, so it outlives a rotation; created sets
     * it before anything else reads it.
     */
    private Kept mKept;

    /**
     * Exists only when adding; while editing it is null, and show and the name pills both check
     * for that.
     */
    private CloudUi.Field mName;
    private CloudUi.Field mAddress;

    /**
     * Holds the text of problems whose field has no place of its own in the form; show joins them
     * with spaces.
     */
    private TextView mNoneError;
    /**
     * Holds one CommandRow.wrap per login command, in the same order as mCommandRows and the
     * draft's loginCommands.
     */
    private LinearLayout mCommands;
    private View mAddDivider;
    private CloudUi.Row mAddCommand;
    private TextView mCommandsError;
    /**
     * Visible only while at least one command is flagged by AfkFormRules.secret.
     */
    private TextView mSecretNote;

    /**
     * With a running account mSave means save and reconnect and mSaveOnly is the plain save;
     * otherwise mSaveOnly is null and mSave alone saves or adds.
     */
    private Button mSave;
    private Button mSaveOnly;
    private View mBar;
    private TextView mBarWords;
    /**
     * Last state requested through showBar, so a repeated call with the same value does nothing.
     */
    private boolean mBarShown;
    /**
     * True from a passing check until saveDone runs; it blocks a second save and keeps the save
     * buttons disabled.
     */
    private boolean mSaving;

    /** How many times the form has been built; anything posted must check it still owns the form. */
    private int mBuilds;

    /**
     * Parallel to the draft's loginCommands: row i edits entry i, and removeCommandRow renumbers
     * the remaining rows to keep it that way.
     */
    private final List<CommandRow> mCommandRows = new ArrayList<>();

    /** Survives rotation: the copies and the save. */
    public static final class Kept extends ViewModel {
        /**
         * start is the baseline that edits are compared against; now is the draft the views write
         * into. Both stay null until created fills them.
         */
        AfkDraft start;
        AfkDraft now;
        /**
         * Set once the scroll to the login commands has happened, so a rebuild or a rotation does
         * not repeat it.
         */
        boolean asked;
        /** The fragment showing the form right now. */
        AfkEditFragment owner;
        /** The save's result, kept until a resumed fragment reads it. */
        boolean saving;
        /**
         * savedName, refused and gone are exclusive outcomes of one save, and at most one of them
         * is set. reconnected is set only when a reconnect was asked for and the account was
         * running. saveDone clears each one it reads.
         */
        String savedName;
        List<AfkProblem> refused;
        boolean gone;
        AfkStartResult reconnected;
    }

    /** Add -> null. Edit -> the account id. */
    public static Bundle args(String accountId, boolean focusCommands) {
        // focusCommands is stored under ARG_COMMANDS, which build reads.
        Bundle b = new Bundle();
        b.putString(ARG_ACCOUNT, accountId);
        b.putBoolean(ARG_COMMANDS, focusCommands);
        return b;
    }

    private String accountId() {
        // A fragment with no arguments at all is treated the same as adding.
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_ACCOUNT);
    }

    private boolean adding() {
        return accountId() == null;
    }

    @Override
    protected void created(View view, Bundle saved) {
        // Scoped to this fragment, so a recreated fragment receives the same Kept with its drafts
        // and any save result waiting in it.
        mKept = new ViewModelProvider(this).get(Kept.class);
        // Claims ownership, so a save that finishes later reports to this instance rather than to
        // a destroyed one.
        mKept.owner = this;
        // Carry a save in flight across a rebuild.
        mSaving = mKept.saving;
        String id = accountId();
        if (id == null) {
            mHeader.setTitle(getString(R.string.projects_afk_ui_add));
            // Only the first creation starts a blank draft; later creations reuse the kept one
            // with its edits. now is a separate copy, so edits never touch the baseline.
            if (mKept.start == null) {
                mKept.start = new AfkDraft();
                mKept.now = AfkFormRules.copy(mKept.start);
            }
            build();
            return;
        }
        // Editing requires the account to still exist, looked up by the id from the arguments.
        AfkAccount account = mAfk.account(id);
        if (account == null) {
            leaveNow(); // deleted from under us
            return;
        }
        mHeader.setTitle(getString(R.string.projects_afk_ui_settings_title, account.name));
        // Drafts are already kept from an earlier creation: rebuilding from them instead of
        // reloading keeps the unsaved edits.
        if (mKept.start != null) {
            build();
            return;
        }
        // A loading view fills the content until the edit callback calls build, which clears it.
        if (mContent != null) mContent.addView(CloudUi.loading(ctx()));
        mAfk.edit(id, edited -> {
            // The callback can arrive after the view has been torn down.
            if (!alive()) return;
            if (edited == null) {
                leaveNow();
                return;
            }
            // The loaded draft becomes the editable one, and start gets its own copy so the
            // baseline stays fixed.
            mKept.start = AfkFormRules.copy(edited);
            mKept.now = edited;
            build();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a save is still running, its own callback finishes it. Otherwise a result stored
        // while this fragment was not resumed is handled now.
        if (!alive() || mKept == null || mKept.saving) return;
        if (mKept.savedName != null || mKept.refused != null || mKept.gone) {
            saveDone();
        }
    }

    @Override
    public void onDestroyView() {
        // A save finishing now must not report to a fragment whose view is gone.
        if (mKept != null && mKept.owner == this) mKept.owner = null;
        super.onDestroyView();
    }

    @Override
    protected void onBack() {
        // Nothing edited: leave without asking.
        if (!changed()) {
            leaveNow();
            return;
        }
        // Asks before throwing edits away; leaving happens only on confirm, and only if the
        // fragment is still alive by then.
        ConfirmDialog.show(requireActivity(),
                getString(R.string.projects_afk_ui_discard_title),
                getString(R.string.projects_afk_ui_discard_body),
                getString(R.string.projects_afk_ui_discard_confirm),
                true,
                () -> {
                    if (alive()) leaveNow();
                });
    }

    /** Has the form been edited - against what's saved, or against a fresh form when adding. */
    private boolean changed() {
        // Before any draft is loaded, nothing counts as changed.
        if (mKept == null || mKept.now == null) return false;
        // Adding has no saved baseline, so the draft is compared with a blank form; editing
        // compares it field by field against start.
        return adding() ? hasInput(mKept.now) : AfkFormRules.changed(mKept.start, mKept.now);
    }

    /** Does the form differ from a fresh one. */
    private static boolean hasInput(AfkDraft d) {
        // A blank form here means: name and address empty after trimming, AfkFormRules.commands
        // yielding an empty list, EVERY_JOIN, sneak on and mobile data off. Any difference from
        // that counts as input.
        return !d.name.trim().isEmpty()
                || !d.address.trim().isEmpty()
                || !AfkFormRules.commands(d.loginCommands).isEmpty()
                || d.loginMode != AfkLoginMode.EVERY_JOIN
                || !d.sneak
                || d.mobileData;
    }

    private void build() {
        // Bumped first, so a phone-name scan started by an earlier build sees a different count
        // and drops its result.
        mBuilds++;
        LinearLayout c = clear();
        // When clear() gives no container or no draft is loaded yet, nothing is built.
        if (c == null || mKept.now == null) return;
        Context ctx = ctx();
        // Every listener below writes into this same draft object, which lives in Kept.
        final AfkDraft d = mKept.now;
        final String id = accountId();

        // Problems without a field of their own show here.
        mNoneError = CloudUi.text(ctx, "", 13.5f, R.color.projects_flare_400, false);
        mNoneError.setVisibility(View.GONE);
        mNoneError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mNoneError.setPadding(AfkUi.dp(ctx, 8), AfkUi.dp(ctx, 8), AfkUi.dp(ctx, 8), 0);
        c.addView(mNoneError, CloudUi.matchWrap());

        // --- Identity (add only) ---
        if (id == null) {
            // The visible-password variation together with no suggestions asks the keyboard not to
            // predict or autocorrect the name.
            mName = CloudUi.field(ctx, getString(R.string.projects_afk_ui_name), d.name, null,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mName.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AfkLimits.NAME_MAX)});
            mName.input.setTypeface(AfkUi.font(ctx, R.font.figtree_regular));
            mName.setHelp(getString(R.string.projects_afk_ui_name_help));
            // Each edit writes the name into the draft, clears any error shown on the field and
            // refreshes the bar.
            mName.input.addTextChangedListener(new Watcher(v -> {
                d.name = v;
                mName.setError(null);
                changedNow();
            }));
            c.addView(mName.view);

            // Called right after the name field is added, so the picks it fetches are inserted
            // just below that field.
            phoneNames(c, d);
        } else {
            mName = null;
        }

        // --- Connection ---
        c.addView(CloudUi.section(ctx, getString(R.string.projects_afk_ui_connection)));
        mAddress = CloudUi.field(ctx, getString(R.string.projects_afk_ui_address), d.address, "play.example", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mAddress.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AfkLimits.MAX_ADDRESS_CHARS)}); // a hostname tops out here
        mAddress.setHelp(getString(R.string.projects_afk_ui_address_help));
        mAddress.input.addTextChangedListener(new Watcher(v -> {
            d.address = v;
            mAddress.setError(null);
            changedNow();
        }));
        c.addView(mAddress.view);

        // --- Login commands ---
        TextView cmdSection = CloudUi.section(ctx, getString(R.string.projects_afk_ui_commands));
        c.addView(cmdSection);
        c.addView(CloudUi.note(ctx, getString(R.string.projects_afk_ui_login_intro)));
        // Only a warning is added here; the rows are still built from whatever loginCommands
        // holds.
        if (d.loginCommandsUnreadable) {
            c.addView(CloudUi.notice(ctx, R.drawable.projects_ic_warning_circle, R.color.projects_gold_300,
                    getString(R.string.projects_afk_ui_login_unreadable)));
        }
        // The group holds the rows container, a divider and the add row, which stays last.
        LinearLayout commands = CloudUi.group(ctx);
        LinearLayout.LayoutParams cmdsLp = CloudUi.matchWrap();
        cmdsLp.topMargin = AfkUi.dp(ctx, 6);
        mCommands = new LinearLayout(ctx);
        mCommands.setOrientation(LinearLayout.VERTICAL);
        commands.addView(mCommands, CloudUi.matchWrap());
        mAddDivider = CloudUi.rowDivider(ctx);
        commands.addView(mAddDivider);
        mAddCommand = CloudUi.addRow(ctx, getString(R.string.projects_afk_ui_login_add), v -> {
            // At most five commands. refreshCommands also disables the add row at five, and this
            // check stops an add regardless.
            if (d.loginCommands.size() >= 5) return;
            if (mContent != null) CardMotion.beginLayoutChange(mContent);
            // The empty entry is appended first, because the new row reads its text from this slot
            // at the last index.
            d.loginCommands.add("");
            CommandRow row = addCommandRow(ctx, d, d.loginCommands.size() - 1);
            refreshCommands(d);
            changedNow();
            row.input.requestFocus();
            // Focus and keyboard go to the new row, so typing can start at once.
            showKeyboard(row.input);
        });
        commands.addView(mAddCommand.view);
        c.addView(commands, cmdsLp);

        // Rows from a previous build belong to views that are gone; the list is refilled from the
        // draft, one row per command.
        mCommandRows.clear();
        for (int i = 0; i < d.loginCommands.size(); i++) addCommandRow(ctx, d, i);

        mCommandsError = CloudUi.text(ctx, "", 13f, R.color.projects_flare_400, false);
        mCommandsError.setVisibility(View.GONE);
        mCommandsError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mCommandsError.setPadding(AfkUi.dp(ctx, 8), AfkUi.dp(ctx, 6), AfkUi.dp(ctx, 8), 0);
        c.addView(mCommandsError, CloudUi.matchWrap());

        mSecretNote = CloudUi.note(ctx, getString(R.string.projects_afk_ui_secret_note));
        mSecretNote.setCompoundDrawablesRelative(CloudUi.tinted(ctx, R.drawable.projects_ic_lock,
                R.color.projects_ash_400, 14f), null, null, null);
        mSecretNote.setCompoundDrawablePadding(AfkUi.dp(ctx, 6));
        c.addView(mSecretNote);

        LinearLayout when = CloudUi.group(ctx);
        when.addView(CloudUi.toggle(ctx, getString(R.string.projects_afk_ui_only_first),
                d.loginMode == AfkLoginMode.FIRST_JOIN, v -> {
                    // Toggle on means FIRST_JOIN and off means EVERY_JOIN, so this switch covers
                    // only those two modes.
                    d.loginMode = v ? AfkLoginMode.FIRST_JOIN : AfkLoginMode.EVERY_JOIN;
                    changedNow();
                }));
        LinearLayout.LayoutParams whenLp = CloudUi.matchWrap();
        whenLp.topMargin = AfkUi.dp(ctx, 10);
        c.addView(when, whenLp);
        c.addView(CloudUi.note(ctx, getString(R.string.projects_afk_ui_only_first_help)));

        // Runs once all rows exist, so the container's visibility, the add row's state and the
        // secret note match the draft.
        refreshCommands(d);

        // --- Game ---
        c.addView(CloudUi.section(ctx, getString(R.string.projects_afk_ui_game)));
        LinearLayout game = CloudUi.group(ctx);
        game.addView(CloudUi.toggle(ctx, getString(R.string.projects_afk_ui_sneak), d.sneak, v -> { d.sneak = v; changedNow(); }));
        c.addView(game);
        c.addView(CloudUi.note(ctx, getString(R.string.projects_afk_ui_sneak_help)));

        // --- Phone ---
        c.addView(CloudUi.section(ctx, getString(R.string.projects_afk_ui_phone)));
        LinearLayout phone = CloudUi.group(ctx);
        phone.addView(CloudUi.toggle(ctx, getString(R.string.projects_afk_ui_mobile_data), d.mobileData, v -> { d.mobileData = v; changedNow(); }));
        c.addView(phone);
        c.addView(CloudUi.note(ctx, getString(R.string.projects_afk_ui_mobile_data_help)));

        // --- Remove (edit only) ---
        if (id != null) {
            Button remove = CloudUi.textButton(ctx, getString(R.string.projects_afk_ui_remove_confirm), v -> confirmRemove());
            remove.setTextColor(AfkUi.color(ctx, R.color.projects_flare_400));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = AfkUi.dp(ctx, 18);
            c.addView(remove, lp);
        }

        // The bar is built last, and changedNow then sets its visibility, the back hold and the
        // button states from the draft.
        buildBar(ctx);
        changedNow();

        // Opened to edit the login commands: scroll to them, once.
        Bundle args = getArguments();
        // Posted, so the section has been laid out and has a real top position to scroll to.
        if (args != null && args.getBoolean(ARG_COMMANDS) && !mKept.asked) {
            mKept.asked = true;
            c.post(() -> focusCommands(cmdSection));
        }
    }

    // --- Local account names, as pills ---

    /**
     * Offers the launcher's local offline account names as quick picks for the name field,
     * inserted where the form stood when this was called.
     */
    private void phoneNames(LinearLayout c, AfkDraft d) {
        // Insertion index: the number of children right after the name field was added.
        int point = c.getChildCount();
        // A snapshot of the build count; if build runs again before the scan finishes, the result
        // is dropped.
        int built = mBuilds;
        List<String> carrying = new ArrayList<>();
        // Names already used by AFK accounts are read here on the main thread, then passed with
        // the local names to AfkFormRules.phoneNames.
        for (AfkAccount a : mAfk.accounts()) carrying.add(a.name);
        IO.execute(() -> {
            List<String> local = new ArrayList<>();
            // list() returns null when the directory cannot be read, and then no local names are
            // found.
            String[] names = new File(Tools.DIR_ACCOUNT_NEW).list();
            if (names != null) {
                // Sorted without regard to case, so the picks keep a stable alphabetical order,
                // e.g. alex, Bob, carol.
                Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
                for (String n : names) {
                    if (!n.endsWith(".json")) continue;
                    try {
                        // The name without its five-character .json suffix is passed to load, so
                        // steve.json becomes steve. Only local, non-Microsoft accounts are
                        // offered, and a file that throws while loading is skipped.
                        MinecraftAccount a = MinecraftAccount.load(n.substring(0, n.length() - 5));
                        if (a != null && !a.isMicrosoft && a.isLocal()) local.add(a.username);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            List<String> names2 = AfkFormRules.phoneNames(local, carrying);
            mMain.post(() -> {
                // The result is dropped when the fragment died, the form was rebuilt, nothing is
                // left to offer, or there is no name field.
                if (!alive() || built != mBuilds || names2.isEmpty() || mName == null) return;
                Context ctx = ctx();
                LinearLayout hand = new LinearLayout(ctx);
                hand.setOrientation(LinearLayout.VERTICAL);
                TextView head = CloudUi.text(ctx, getString(R.string.projects_afk_ui_phone_names),
                        13f, R.color.projects_ash_300, false);
                head.setPadding(AfkUi.dp(ctx, 8), AfkUi.dp(ctx, 8), AfkUi.dp(ctx, 8), AfkUi.dp(ctx, 4));
                hand.addView(head, CloudUi.matchWrap());
                HorizontalScrollView scroll = new HorizontalScrollView(ctx);
                scroll.setHorizontalScrollBarEnabled(false);
                scroll.setHorizontalFadingEdgeEnabled(true);
                scroll.setFadingEdgeLength(AfkUi.dp(ctx, 32));
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(AfkUi.dp(ctx, 6), 0, AfkUi.dp(ctx, 6), 0);
                for (String name : names2) {
                    Button pill = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
                    pill.setText(name);
                    pill.setAllCaps(false);
                    pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    pill.setTypeface(AfkUi.font(ctx, R.font.figtree_semibold));
                    pill.setTextColor(AfkUi.color(ctx, R.color.projects_bone_100));
                    pill.setBackground(ChamferDrawable.toggle(ctx));
                    pill.setPadding(AfkUi.dp(ctx, 14), 0, AfkUi.dp(ctx, 14), 0);
                    pill.setMinHeight(AfkUi.dp(ctx, 44));
                    pill.setMinimumHeight(AfkUi.dp(ctx, 44));
                    pill.setMinWidth(0);
                    pill.setMinimumWidth(0);
                    Press.attach(pill, Press.Style.BUTTON);
                    // Setting the field's text fires its watcher, which stores the name in the
                    // draft; the cursor then moves to the end.
                    pill.setOnClickListener(v -> {
                        if (mName == null) return;
                        Haptics.tick(v);
                        mName.input.setText(name);
                        mName.input.setSelection(mName.input.length());
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Spacing goes only between pills, so the first one has no leading margin.
                    if (row.getChildCount() > 0) lp.setMarginStart(AfkUi.dp(ctx, 6));
                    row.addView(pill, lp);
                }
                scroll.addView(row);
                hand.addView(scroll, CloudUi.matchWrap());
                if (mContent == null) return; // torn down while the scan ran - nowhere to add to
                // Clamped to the current child count in case the container holds fewer children
                // than when the scan began.
                mContent.addView(hand, Math.min(point,
                        mContent.getChildCount()), CloudUi.matchWrap());
                CardMotion.fadeIn(hand);
            });
        });
    }

    // --- Login commands ---

    private CommandRow addCommandRow(Context ctx, AfkDraft d, int index) {
        // Builds a row for draft entry index, appends it to both the container and the list, and
        // labels it. The divider is hidden only on the first row, so rows are separated without a
        // line above the group.
        CommandRow row = new CommandRow(ctx, d, index);
        row.divider.setVisibility(mCommandRows.isEmpty() ? View.GONE : View.VISIBLE);
        if (mCommands != null) mCommands.addView(row.wrap, CloudUi.matchWrap());
        mCommandRows.add(row);
        row.number(index);
        return row;
    }

    private void removeCommandRow(AfkDraft d, CommandRow row) {
        // The position in mCommandRows, not the row's stored index, picks the draft entry to
        // remove. Renumbering afterwards keeps the two in step: removing row 1 of three moves the
        // old row 2 to index 1.
        int index = mCommandRows.indexOf(row);
        // A row that is no longer in the list, e.g. after a second tap on its remove button, is
        // ignored.
        if (index < 0) return;
        if (mContent != null) CardMotion.beginLayoutChange(mContent);
        if (index < d.loginCommands.size()) d.loginCommands.remove(index);
        mCommandRows.remove(index);
        if (mCommands != null) mCommands.removeView(row.wrap);
        // Each remaining row gets its new position as index and label, and only the new first row
        // hides its divider.
        for (int i = 0; i < mCommandRows.size(); i++) {
            CommandRow r = mCommandRows.get(i);
            r.number(i);
            r.divider.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
        }
        refreshCommands(d);
    }

    /**
     * Hides the rows container and the divider above the add row when there are no commands, and
     * disables the add row at five.
     */
    private void refreshCommands(AfkDraft d) {
        boolean empty = d.loginCommands.isEmpty();
        if (mCommands != null) mCommands.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (mAddDivider != null) mAddDivider.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (mAddCommand != null) CloudUi.enable(mAddCommand, d.loginCommands.size() < 5);
        refreshSecretNote(d);
    }

    private void refreshSecretNote(AfkDraft d) {
        if (mSecretNote == null) return;
        boolean any = false;
        // The loop checks every command; the note shows if any one of them is flagged as secret.
        for (String c : d.loginCommands) any |= AfkFormRules.secret(c);
        mSecretNote.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    /**
     * One login command: a label, the input, a show/hide toggle for secrets and a remove button.
     */
    private final class CommandRow {
        final View divider;
        final LinearLayout wrap;
        final LinearLayout view;
        final TextView label;
        final EditText input;
        final ImageButton eye;
        /**
         * Each row has its own mask state, starting hidden, so a secret stays masked until its eye
         * is tapped.
         */
        final Mask mask = new Mask();
        /**
         * Position of this row's entry in loginCommands; number() updates it when rows above are
         * removed, so the watcher writes to the right slot.
         */
        int index;

        CommandRow(Context ctx, AfkDraft d, int index) {
            this.index = index;

            // wrap holds both the divider and the row body, so removing wrap removes both
            // together.
            wrap = new LinearLayout(ctx);
            wrap.setOrientation(LinearLayout.VERTICAL);

            divider = CloudUi.textDivider(ctx);
            wrap.addView(divider);

            view = new LinearLayout(ctx);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(AfkUi.dp(ctx, 14), AfkUi.dp(ctx, 10), AfkUi.dp(ctx, 6), AfkUi.dp(ctx, 8));
            wrap.addView(view, CloudUi.matchWrap());

            label = CloudUi.text(ctx, "", 13f, R.color.projects_ash_300, true);
            view.addView(label, CloudUi.matchWrap());

            LinearLayout line = new LinearLayout(ctx);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);

            input = new EditText(ctx);
            input.setBackgroundResource(R.drawable.projects_input);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            input.setTextColor(AfkUi.color(ctx, R.color.projects_bone_100));
            input.setHintTextColor(AfkUi.color(ctx, R.color.projects_ash_400));
            input.setHint(R.string.projects_afk_ui_login_placeholder);
            input.setSingleLine(true);
            // Together with no personalized learning and autofill turned off below, these flags
            // keep typed commands away from keyboard suggestions and autofill.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setTypeface(AfkUi.font(ctx, R.font.figtree_regular));
            input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AfkLimits.MAX_LINE_CHARS)});
            input.setPadding(AfkUi.dp(ctx, 12), AfkUi.dp(ctx, 10), AfkUi.dp(ctx, 12), AfkUi.dp(ctx, 10));
            input.setMinimumHeight(AfkUi.dp(ctx, 48));
            // Text comes from this row's draft slot; rows are only made for existing entries, so
            // the index is in range.
            input.setText(d.loginCommands.get(index));
            input.setTransformationMethod(mask);
            line.addView(input, CloudUi.weight(1f));

            eye = icon(ctx, R.drawable.projects_ic_team6_eye, R.string.projects_afk_ui_secret_show);
            // Flips hidden, then clears and reapplies the same Mask so the field transforms its
            // text again with the new state. The cursor is put back at the end afterwards.
            eye.setOnClickListener(v -> {
                mask.hidden = !mask.hidden;
                Haptics.tick(v);
                input.setTransformationMethod(null);
                input.setTransformationMethod(mask);
                input.setSelection(input.length());
                eyeLook();
            });
            line.addView(eye, new LinearLayout.LayoutParams(AfkUi.dp(ctx, 44), AfkUi.dp(ctx, 44)));

            ImageButton remove = icon(ctx, R.drawable.projects_ic_x, R.string.projects_afk_ui_login_remove);
            remove.setOnClickListener(v -> {
                Haptics.tick(v);
                // Removes this row's entry and views, then refreshes the changed state.
                removeCommandRow(d, this);
                changedNow();
            });
            line.addView(remove, new LinearLayout.LayoutParams(AfkUi.dp(ctx, 44), AfkUi.dp(ctx, 44)));

            LinearLayout.LayoutParams lineLp = CloudUi.matchWrap();
            lineLp.topMargin = AfkUi.dp(ctx, 6);
            view.addView(line, lineLp);

            input.addTextChangedListener(new Watcher(v -> {
                // The slot is replaced only while this row's index is inside the list.
                if (this.index < d.loginCommands.size()) d.loginCommands.set(this.index, v);
                // Any edit hides the commands error left from an earlier save attempt.
                if (mCommandsError != null) mCommandsError.setVisibility(View.GONE);
                eyeLook();
                refreshSecretNote(d);
                changedNow();
            }));

            // Sets the eye's first look from the starting text.
            eyeLook();
        }

        void eyeLook() {
            // The eye shows only for text that AfkFormRules.secret flags. INVISIBLE rather than
            // GONE keeps its 44dp space, so the input width does not jump. Icon and description
            // name what a tap does: the eye shows while hidden, the slashed eye hides.
            boolean secret = AfkFormRules.secret(input.getText().toString());
            eye.setVisibility(secret ? View.VISIBLE : View.INVISIBLE);
            eye.setImageResource(mask.hidden ? R.drawable.projects_ic_team6_eye : R.drawable.projects_ic_team6_eye_slash);
            eye.setContentDescription(getString(mask.hidden
                    ? R.string.projects_afk_ui_secret_show : R.string.projects_afk_ui_secret_hide));
        }

        void number(int position) {
            index = position;
            label.setText(getString(R.string.projects_afk_ui_login_line, position + 1));
            input.setContentDescription(label.getText());
        }
    }

    private ImageButton icon(Context ctx, int drawable, int description) {
        // A tinted 44dp icon button with 12dp padding on every side and a spoken description.
        ImageButton b = new ImageButton(ctx);
        b.setImageResource(drawable);
        b.setImageTintList(ColorStateList.valueOf(AfkUi.color(ctx, R.color.projects_ash_300)));
        b.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int p = AfkUi.dp(ctx, 12);
        b.setPadding(p, p, p, p);
        b.setContentDescription(getString(description));
        Press.attach(b, Press.Style.ICON);
        return b;
    }

    /** Scroll to the login commands and put the cursor in the first secret, else the first row. */
    private void focusCommands(View cmdSection) {
        // Runs posted, so the fragment may have died in between.
        if (!alive()) return;
        if (mScroll != null) {
            // Puts the section 8dp below the top of the scroll, never scrolling past zero.
            mScroll.smoothScrollTo(0, Math.max(0, cmdSection.getTop() - AfkUi.dp(ctx(), 8)));
        }
        CommandRow target = null;
        for (CommandRow row : mCommandRows) {
            if (AfkFormRules.secret(row.input.getText().toString())) {
                target = row;
                break;
            }
        }
        // With no secret among the commands, the first row gets the cursor; with no rows, nothing
        // is focused.
        if (target == null && !mCommandRows.isEmpty()) target = mCommandRows.get(0);
        if (target != null) {
            target.input.requestFocus();
            target.input.setSelection(target.input.length());
        }
    }

    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) ctx().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Posted so the request runs after the focus change; SHOW_IMPLICIT asks for the keyboard
        // without forcing it.
        v.post(() -> imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT));
    }

    // --- The one save bar, outside the scroll ---

    private void buildBar(Context ctx) {
        // The bottom area is rebuilt on every build. The bar starts hidden with mBarShown false,
        // so the next showBar(true) brings it in.
        if (mBottom == null) return;
        mBottom.removeAllViews();

        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(AfkUi.color(ctx, R.color.projects_obsidian_900));
        bar.setPadding(AfkUi.dp(ctx, 16), AfkUi.dp(ctx, 10), AfkUi.dp(ctx, 16), AfkUi.dp(ctx, 12));

        View top = new View(ctx);
        top.setBackgroundColor(AfkUi.color(ctx, R.color.projects_obsidian_700));

        mBarWords = CloudUi.text(ctx, getString(R.string.projects_afk_ui_dirty), 13.5f, R.color.projects_ash_300, false);
        mBarWords.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        bar.addView(mBarWords, CloudUi.matchWrap());

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        Button discard = CloudUi.button(ctx, getString(R.string.projects_afk_ui_discard), false,
                v -> {
                    // Adding: discard simply leaves. Editing: now is reset to a copy of start and
                    // the whole form is rebuilt from it.
                    if (adding()) {
                        leaveNow();
                    } else {
                        mKept.now = AfkFormRules.copy(mKept.start);
                        build();
                    }
                });

        // Two save buttons appear only when editing an account whose status is running: the plain
        // save sits next to Discard and save-and-reconnect spans the full width below.
        boolean reconnect = accountId() != null && mAfk.status(accountId()).state.running();
        Button paired;
        if (reconnect) {
            mSaveOnly = CloudUi.button(ctx, getString(R.string.projects_afk_ui_save_only), false, v -> save(v, false));
            mSave = CloudUi.button(ctx, getString(R.string.projects_afk_ui_save_reconnect), true, v -> save(v, true));
            paired = mSaveOnly;
        } else {
            mSaveOnly = null;
            mSave = CloudUi.button(ctx,
                    getString(adding() ? R.string.projects_afk_ui_add : R.string.projects_afk_ui_save),
                    true,
                    v -> save(v, false));
            paired = mSave;
        }

        LinearLayout.LayoutParams dlp = CloudUi.weight(1f);
        LinearLayout.LayoutParams slp = CloudUi.weight(1f);
        slp.setMarginStart(AfkUi.dp(ctx, 8));
        actions.addView(discard, dlp);
        actions.addView(paired, slp);
        LinearLayout.LayoutParams alp = CloudUi.matchWrap();
        alp.topMargin = AfkUi.dp(ctx, 8);
        bar.addView(actions, alp);
        if (reconnect) {
            // Save and reconnect takes the full width below the row.
            LinearLayout.LayoutParams rlp = CloudUi.matchWrap();
            rlp.topMargin = AfkUi.dp(ctx, 8);
            bar.addView(mSave, rlp);
        }

        LinearLayout holder = new LinearLayout(ctx);
        holder.setOrientation(LinearLayout.VERTICAL);
        // A 1dp line above the bar, never thinner than one pixel.
        holder.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, AfkUi.dp(ctx, 1))));
        holder.addView(bar, CloudUi.matchWrap());
        mBottom.addView(holder);

        mBar = holder;
        mBarShown = false;
        mBottom.setVisibility(View.GONE);
    }

    /**
     * Central refresh after any edit: it recomputes changed, holds back accordingly, shows the bar
     * when adding or changed, and enables the save buttons unless a save is running.
     */
    private void changedNow() {
        boolean changed = changed();
        // Back asks before leaving while there are unsaved changes.
        holdBack(changed);
        // While adding, the bar always shows, since it holds the Add button.
        boolean show = adding() || changed;
        if (mBarWords != null) {
            // No "unsaved changes" words while adding.
            mBarWords.setVisibility(adding() ? View.GONE : View.VISIBLE);
        }
        showBar(show);
        if (mSave != null) mSave.setEnabled(!mSaving);
        if (mSaveOnly != null) mSaveOnly.setEnabled(!mSaving);
    }

    /**
     * Requests that match the current state are ignored. Showing slides the sheet up from its own
     * height over 280ms; hiding slides it down over 190ms and then hides the container. With
     * motion off both happen at once.
     */
    private void showBar(boolean show) {
        View bar = mBottom;
        View sheet = mBar;
        if (bar == null || sheet == null || show == mBarShown) return;
        mBarShown = show;
        // Cancelling first lets a quick reversal start from wherever the sheet is now.
        sheet.animate().cancel();
        if (show) {
            bar.setVisibility(View.VISIBLE);
            if (!Motion.enabled(sheet.getContext())) {
                sheet.setTranslationY(0f);
                return;
            }
            // Posted, so the sheet has been measured and getHeight gives its real height.
            sheet.post(() -> {
                sheet.setTranslationY(sheet.getHeight());
                sheet.animate().translationY(0f).setDuration(280L)
                        .setInterpolator(Motion.EASE_OUT).start();
            });
        } else {
            if (!Motion.enabled(sheet.getContext())) {
                bar.setVisibility(View.GONE);
                return;
            }
            sheet.animate().translationY(sheet.getHeight()).setDuration(190L)
                    .setInterpolator(Motion.EASE_IN)
                    .withEndAction(() -> {
                        // Checked again at the end, so a show that came in during the slide keeps
                        // the container visible.
                        if (!mBarShown) bar.setVisibility(View.GONE);
                    })
                    .start();
        }
    }

    // --- Save ---

    private void save(View from, boolean reconnect) {
        // A tap while a save is running, or before any draft exists, does nothing.
        if (mSaving || mKept.now == null) return;
        // Hand PhoneAfk its own copy: a trim must not reach back into the rows being typed in.
        AfkDraft d = AfkFormRules.copy(mKept.now);
        // Address and commands are normalized only on the copy, through AfkFormRules.
        d.address = AfkFormRules.address(d.address);
        d.loginCommands = AfkFormRules.commands(d.loginCommands);

        String id = accountId();
        // Checked on the main thread first; any problems are shown and nothing is saved.
        List<AfkProblem> fix = mAfk.check(d, id);
        if (!fix.isEmpty()) {
            Haptics.reject(from);
            show(fix);
            return;
        }

        mSaving = true;
        changedNow(); // buttons off

        // The Kept is captured here; results are written to it even if this fragment is destroyed
        // before the save ends.
        final Kept k = mKept;
        // The outcome fields are reset, so saveDone cannot read a previous save's result.
        k.saving = true;
        k.savedName = null;
        k.refused = null;
        k.gone = false;
        k.reconnected = null;

        // The result goes into the Kept, not into this fragment, which may be gone by then.
        PhoneAfk afk = mAfk;
        // Captured mAfk and id are used on the worker thread instead of reading the fragment's
        // fields.
        IO.execute(() -> {
            AfkAccount account = null;
            List<AfkProblem> refused = null;
            boolean gone = false;
            try {
                if (id == null) {
                    account = afk.add(d);
                } else {
                    account = afk.update(id, d);
                    // update returning null marks the account as gone.
                    if (account == null) gone = true;
                }
            } catch (AfkDraftException e) {
                // A refused save carries its problems in the exception.
                refused = e.problems;
            }

            final AfkAccount saved = account;
            final List<AfkProblem> refusedNow = refused;
            // Gone also covers a call that returned null without problems: add returning null
            // counts as gone too.
            final boolean goneNow = gone || refused == null && account == null;
            mMain.post(() -> {
                // Back on the main thread, the outcome is written to Kept before anyone reads it.
                k.saving = false;
                k.refused = refusedNow;
                k.gone = goneNow;
                k.savedName = refusedNow == null && !goneNow ? saved.name : null;
                // A reconnect happens only after a successful save, and only if the account is
                // still running at that moment; its result waits in Kept.
                if (reconnect && k.savedName != null
                        && afk.status(id).state.running()) {
                    k.reconnected = afk.reconnect(id);
                }
                // In the background the resume that follows finishes this when we come back.
                AfkEditFragment s = k.owner;
                // Finishes at once only on a live, resumed owner; otherwise the next owner's
                // onResume does it.
                if (s != null && s.alive() && s.isResumed()) s.saveDone();
            });
        });
    }

    private void saveDone() {
        // Reads whichever outcome the save left in Kept and clears it, so each outcome is handled
        // only once.
        final Kept k = mKept;
        mSaving = false;

        // Refused: the buttons come back on and the problems are shown in place, and the form
        // stays open.
        if (k.refused != null) {
            List<AfkProblem> refused = k.refused;
            k.refused = null;
            changedNow(); // buttons back
            Haptics.reject(mSave);
            show(refused);
            return;
        }
        if (k.gone) {
            // The account was removed meanwhile.
            k.gone = false;
            holdBack(false);
            leaveNow();
            return;
        }

        String name = k.savedName;
        // No outcome stored: nothing to report.
        if (name == null) return;
        k.savedName = null;

        AfkStartResult r = k.reconnected;
        k.reconnected = null;
        Haptics.confirm(mSave);

        // Without a reconnect the toast says added or saved; otherwise it says reconnecting, or
        // gives AfkTexts' message for a failed start.
        if (r == null) {
            toast(getString(adding() ? R.string.projects_afk_ui_added : R.string.projects_afk_ui_saved, name));
        } else {
            toast(r.ok()
                    ? getString(R.string.projects_afk_ui_reconnecting, name)
                    : AfkTexts.start(ctx(), r));
        }

        // Fresh baseline, so "unsaved changes" stops lying
        mKept.start = mKept.now != null ? AfkFormRules.copy(mKept.now) : null;
        // Back is released before leaving, now that start matches the saved draft.
        holdBack(false);
        leaveNow();
    }

    // --- Problems ---

    private void show(List<AfkProblem> problems) {
        // Sends each problem to its field: name, address and login-command errors show inline,
        // while any other field's text is joined into mNoneError. The first view that got a
        // problem, in list order, is the one scrolled to.
        Context ctx = ctx();
        View first = null;
        StringBuilder none = new StringBuilder();
        for (AfkProblem p : problems) {
            String words = AfkTexts.problem(ctx, p);
            switch (p.field) {
                case NAME:
                    // Without a name field, while editing, a name problem is not shown.
                    if (mName != null) {
                        mName.setError(words);
                        if (first == null) first = mName.view;
                    }
                    break;
                case ADDRESS:
                    if (mAddress != null) {
                        mAddress.setError(words);
                        if (first == null) first = mAddress.view;
                    }
                    break;
                case LOGIN_COMMANDS:
                    if (mCommandsError != null) {
                        mCommandsError.setText(words);
                        mCommandsError.setVisibility(View.VISIBLE);
                        if (first == null) first = mCommandsError;
                    }
                    break;
                default:
                    if (none.length() > 0) none.append(' ');
                    none.append(words);
                    break;
            }
        }
        // Set even when empty, which clears the text and hides an earlier message.
        if (mNoneError != null) {
            mNoneError.setText(none);
            mNoneError.setVisibility(none.length() == 0 ? View.GONE : View.VISIBLE);
            if (none.length() > 0 && first == null) first = mNoneError;
        }
        if (first == null || mScroll == null) return;
        final View target = first;
        // Scroll the first problem into view, a little below the top.
        mScroll.post(() -> {
            int[] a = new int[2];
            int[] b = new int[2];
            target.getLocationInWindow(a);
            mScroll.getLocationInWindow(b);
            // Target y in the window minus the scroll view's y gives its offset in the visible
            // area; adding the current scroll gives its content position, less 16dp. E.g. scrollY
            // 300, target 900, scroll 100: 300 + 800 - 16dp.
            int y = mScroll.getScrollY() + a[1] - b[1] - AfkUi.dp(ctx, 16);
            mScroll.smoothScrollTo(0, Math.max(0, y));
        });
    }

    private void confirmRemove() {
        // Acts only on an account that still exists. On confirm it removes it, marks it through
        // AfkSeen.seen, toasts, releases back and leaves.
        String id = accountId();
        AfkAccount a = id == null ? null : mAfk.account(id);
        if (a == null) return;
        final AfkAccount account = a;
        ConfirmDialog.show(requireActivity(),
                getString(R.string.projects_afk_ui_remove_title, a.name),
                getString(R.string.projects_afk_ui_remove_body),
                getString(R.string.projects_afk_ui_remove_confirm),
                true,
                () -> {
                    if (!alive()) return;
                    mAfk.remove(account.id);
                    AfkSeen.seen(account.id);
                    toast(getString(R.string.projects_afk_ui_removed, account.name));
                    holdBack(false);
                    leaveNow();
                });
    }

    /** Calls back with the whole text after any edit. */
    private static final class Watcher implements TextWatcher {
        interface Changed {
            void changed(String text);
        }

        private final Changed mChanged;

        Watcher(Changed c) {
            mChanged = c;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Passes the full text after each change, so callers store the whole value rather than
            // applying deltas.
            mChanged.changed(s.toString());
        }
    }

    /** Masks the text while hidden. The text underneath is what gets saved. */
    private static final class Mask implements TransformationMethod {
        boolean hidden = true;

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // While hidden, the source is wrapped in Masked; otherwise it is returned unchanged.
            // The field keeps its real text either way.
            return hidden && source != null ? new Masked(source) : source;
        }

        @Override
        public void onFocusChanged(View view, CharSequence text, boolean focused, int direction, Rect rect) {
        }
    }

    /**
     * A view of the source with the same length, so cursor and selection positions match the real
     * text; each character comes from AfkFormRules.shown on demand.
     */
    private static final class Masked implements CharSequence {
        private final CharSequence mSource;

        Masked(CharSequence s) {
            mSource = s;
        }

        @Override
        public int length() {
            return mSource.length();
        }

        @Override
        public char charAt(int i) {
            return AfkFormRules.shown(mSource, i);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Built through charAt, so substrings are masked the same way; a range with end before
            // start gives an empty string.
            StringBuilder b = new StringBuilder(Math.max(0, end - start));
            for (int i = start; i < end; i++) b.append(charAt(i));
            return b.toString();
        }

        @Override
        public String toString() {
            // Masks the whole text by way of subSequence.
            return subSequence(0, length()).toString();
        }
    }
}
