/*
 * Runs the load, edit and save cycle shared by the Plus settings screens. load() fetches a
 * PlusDoc; begin() turns its config into an untouched original and a working copy that subclasses
 * edit inside draw(), and redraw() rebuilds the body from that copy. save() runs the local check
 * first, then sends the settings with the revision of the loaded document; success restarts from
 * the server's reply, a conflict shows a reload banner, and a refused field becomes an inline
 * problem. The document, both copies, the problems and the conflict flag are carried across
 * recreation through Kept, and dirty() drives the save bar and the back confirmation.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared lifecycle of the Plus settings screens: load, edit a working
 * copy, save it. Subclasses draw the body.
 */
abstract class PlusScreen extends CloudScreen {

    /**
     * Keys under which state is stored in Kept between onSaveInstanceState and the next onCreate.
     */
    private static final String KEPT_DOC = "doc";
    private static final String KEPT_ORIGINAL = "original";
    private static final String KEPT_EDIT = "edit";
    private static final String KEPT_PROBLEMS = "problems";
    private static final String KEPT_CONFLICT = "conflict";

    /** What the server gave the last time — its revision is sent with a save. */
    protected CloudModel.PlusDoc mDoc;
    /** What was loaded, kept to tell whether the working copy changed. */
    protected PlusConfig mOriginal;
    /**
     * The copy the screen edits; null until a load finishes and again after the conflict reload
     * button drops it.
     */
    protected PlusConfig mEdit;
    /** field → reason pairs, from the local check or the server. */
    protected final List<String[]> mProblems = new ArrayList<>();

    /**
     * True from sending a save until either callback runs; it blocks a second save and stops state
     * from being kept.
     */
    protected boolean mSaving;
    /**
     * Set when the server rejects a save as a conflict; shows the reload banner until begin()
     * clears it.
     */
    private boolean mConflict;
    /** Set when the last load failed. */
    private boolean mFailed;
    /** Set when a working copy was restored and not yet painted. */
    private boolean mRestored;
    /**
     * Null when the screen has no bottom area; every use checks for it.
     */
    private SaveBar mBar;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Kept kept = Kept.of(this);
        // Restores only when there is a saved bundle and Kept holds a document; clear() below runs
        // in both branches.
        if (saved != null && kept.has(KEPT_DOC)) {
            mDoc = (CloudModel.PlusDoc) kept.take(KEPT_DOC);
            mOriginal = (PlusConfig) kept.take(KEPT_ORIGINAL);
            mEdit = (PlusConfig) kept.take(KEPT_EDIT);
            @SuppressWarnings("unchecked") List<String[]> p =
                    (List<String[]>) kept.take(KEPT_PROBLEMS);
            if (p != null) mProblems.addAll(p);
            Boolean c = (Boolean) kept.take(KEPT_CONFLICT);
            // A missing conflict flag reads as false.
            mConflict = c != null && c;
            // Only a complete copy counts as restored.
            mRestored = mDoc != null && mOriginal != null && mEdit != null;
        }
        kept.clear();
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Nothing is kept while a save is in flight.
        if (mDoc == null || mEdit == null || mSaving) return;
        Kept kept = Kept.of(this);
        kept.put(KEPT_DOC, mDoc);
        kept.put(KEPT_ORIGINAL, mOriginal);
        kept.put(KEPT_EDIT, mEdit);
        // The problems are copied into a new list, so later clears of mProblems do not empty the
        // kept one.
        kept.put(KEPT_PROBLEMS, new ArrayList<>(mProblems));
        kept.put(KEPT_CONFLICT, mConflict);
    }

    protected abstract int title();

    @Override protected final void created(View root) {
        mHeader.setTitle(getString(title()));
        if (mBottom != null) {
            // The first callback restarts the working copy from mDoc, discarding edits, and does
            // nothing without a document or during a save; the second saves.
            mBar = new SaveBar(root.getContext(), mBottom, () -> {
                if (mDoc != null && !mSaving) begin(mDoc);
            }, this::save);
        }
    }

    @Override protected void started() {
        // Fetches only when no document is held, so a restored or already loaded screen is not
        // reloaded.
        if (mDoc == null) load();
    }

    /**
     * Without an account nothing is requested. mFailed is reset first so render() shows loading
     * rather than the failure view, and alive() drops callbacks that arrive after the screen has
     * gone.
     */
    protected void load() {
        CloudModel.Account account = account();
        if (account == null) return;
        mFailed = false;
        mService.plus(account.id, new CloudService.Result<CloudModel.PlusDoc>() {
            @Override public void ok(CloudModel.PlusDoc doc) {
                if (!alive()) return;
                begin(doc);
            }
            @Override public void failed(CloudProblem problem) {
                if (!alive()) return;
                mFailed = true;
                render();
            }
        });
    }

    protected void begin(CloudModel.PlusDoc doc) {
        mDoc = doc;
        // The original is built from the server config and the working copy is copied from it, so
        // edits to mEdit make dirty() true. Clearing problems and the conflict flag lets a fresh
        // load or successful save start clean.
        mOriginal = new PlusConfig(doc.config);
        mEdit = mOriginal.copy();
        mProblems.clear();
        mConflict = false;
        redraw();
        bar();
    }

    @Override protected void render() {
        CloudModel.Account account = account();
        if (account != null) mHeader.setCaption(account.name);
        // Once a working copy exists the body belongs to redraw(), so render leaves it alone
        // except for painting a restored copy once.
        if (mEdit != null) {
            if (mRestored) {
                // A restored working copy is painted once here.
                mRestored = false;
                redraw();
                bar();
            }
            return;
        }
        LinearLayout list = clear();
        if (list == null) return;
        Context c = ctx();
        if (mFailed) {
            list.addView(CloudUi.empty(c, PixelSprites.Sprite.FAILED,
                    getString(R.string.projects_plus_load_failed)));
            list.addView(CloudUi.textButton(c, getString(R.string.projects_cloud_retry), v -> {
                load();
                // render right after load shows the loading view, because load has already reset
                // mFailed.
                render();
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            list.addView(CloudUi.loading(c));
        }
    }

    /** Rebuilds the editable body from the working copy. */
    protected final void redraw() {
        // Returns without drawing when clear() gives no list or no working copy exists; the
        // conflict banner goes above the subclass body.
        LinearLayout list = clear();
        if (list == null) return;
        if (mEdit == null) return;
        Context c = ctx();
        if (mConflict) {
            list.addView(CloudUi.notice(c, R.drawable.projects_ic_warning_circle,
                    R.color.projects_gold_300,
                    getString(R.string.projects_cloud_settings_conflict)));
            list.addView(CloudUi.textButton(c, getString(R.string.projects_cloud_settings_load_latest), v -> {
                // Drops the working copy and reloads from the server.
                mDoc = null;
                // mEdit must be null before render so render builds the loading view instead of
                // returning early; load then fetches the latest document.
                mEdit = null;
                render();
                load();
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        draw(list);
    }

    protected abstract void draw(LinearLayout list);

    protected boolean dirty() {
        // False while either copy is missing, so an unloaded screen never asks before leaving.
        return mEdit != null && mOriginal != null && !mEdit.same(mOriginal);
    }

    /** Refreshes the save bar after an edit. */
    protected void changed() { bar(); }

    protected void bar() {
        if (mBar == null) return;
        boolean dirty = dirty();
        holdBack(dirty);
        // The bar stays shown while a save runs even if the copy now matches the original;
        // holdBack gets only the dirty state.
        mBar.set(dirty || mSaving, mSaving, getString(R.string.projects_cloud_settings_dirty));
    }

    // ----- Field-level validation, the server's words --------------------

    /** The first problem at or under {@code path}, worded. Arrays are addressed as {@code field[0]}. */
    protected String problemAt(String path) {
        // With path "who", entries "who", "who.names" and "who[1]" match but "whoever" does not;
        // the first match in list order wins.
        for (String[] p : mProblems) {
            if (p[0].equals(path) || p[0].startsWith(path + ".") || p[0].startsWith(path + "[")) {
                return words(p[0], p[1]);
            }
        }
        return null;
    }

    /** The server's reason code as the words the screen uses. */
    protected String words(String field, String reason) {
        Context c = ctx();
        switch (reason) {
            case "empty": return getString(R.string.projects_tag_error_empty);
            case "blocked": return getString(R.string.projects_fine_friends_blocked);
            case "limits": return getString(R.string.projects_plus_limit_order);
            // For fields under "who." the plural text is given the fixed count 50; other fields
            // get the generic range message.
            case "limit":
                if (field.startsWith("who.")) return getResources().getQuantityString(
                        R.plurals.projects_fine_friends_full, 50, 50);
                return getString(R.string.projects_plus_problem_range);
            case "length":
                if (field.startsWith("persona.prefix")) return getString(R.string.projects_tag_error_length, 16);
                return getString(R.string.projects_plus_problem_range);
            case "text":
                if (field.startsWith("persona.prefix")) return PlusWords.tagProblem(c, null);
                // The count passed is 60 for fields ending in "intro" and 80 for all other text
                // fields.
                return getString(R.string.projects_plus_text_length, field.endsWith("intro") ? 60 : 80);
            case "name":
                if (field.startsWith("who.")) return getString(R.string.projects_fine_friends_format);
                return getString(R.string.projects_cloud_issue_name);
            case "range": return getString(R.string.projects_plus_problem_range);
            default:
                // Tag problems carry their detail after the "tag:" prefix.
                if (reason.startsWith("tag:")) return PlusWords.tagProblem(c, reason.substring(4));
                // Any other reason goes to CloudWords.judgeText, with a generic message when that
                // returns null.
                String named = CloudWords.judgeText(c, reason);
                return named != null ? named : getString(R.string.projects_cloud_issue_other);
        }
    }

    // ----- Save / discard -------------------------------------------------

    protected void save() {
        CloudModel.Account account = account();
        CloudModel.PlusDoc doc = mDoc;
        PlusConfig edit = mEdit;
        // Refuses to start without an account, a document or a working copy, or while a save is
        // running.
        if (account == null || doc == null || edit == null || mSaving) return;

        // The local check replaces all earlier problems, server ones included, using limits from
        // the loaded document and the current time; any problem stops the save before a request is
        // sent.
        mProblems.clear();
        for (PlusConfig.Problem p : edit.check(doc.server.maxDeal, doc.rules.approvalTimeoutMin,
                doc.rules.approvalTimeoutMax, mService.nowSeconds())) {
            mProblems.add(new String[]{p.field, p.reason});
        }
        if (!mProblems.isEmpty()) {
            Haptics.reject(mBar == null ? null : mBar.saveButton());
            redraw();
            toast(getString(R.string.projects_cloud_settings_fix_first));
            return;
        }

        // mSaving is set before bar() so the bar shows saving and onSaveInstanceState keeps
        // nothing meanwhile.
        mSaving = true;
        bar();
        // Sends the revision of the document these edits began from.
        mService.putPlus(account.id, doc.aiRev, edit.settingsJson(),
                new CloudService.Result<CloudModel.PlusDoc>() {
                    @Override public void ok(CloudModel.PlusDoc latest) {
                        // mSaving is cleared before the alive() check, so it is reset even when
                        // the screen has gone.
                        mSaving = false;
                        if (!alive()) return;
                        Haptics.confirm(mBar == null ? null : mBar.saveButton());
                        toast(getString(R.string.projects_plus_saved));
                        // begin(latest) replaces both copies with the server's reply, so dirty()
                        // turns false.
                        begin(latest);
                    }
                    @Override public void failed(CloudProblem problem) {
                        mSaving = false;
                        if (!alive()) return;
                        if (problem.kind == CloudProblem.Kind.CONFLICT) {
                            // A conflict keeps the working copy and shows the banner, leaving the
                            // choice to reload with the user.
                            mConflict = true;
                            redraw();
                            bar();
                            return;
                        }
                        String field = problem.field();
                        // Only a refused save that names a field is shown inline; a missing reason
                        // becomes "range". For "persona.prefix.text" with a problem value, the
                        // reason becomes "tag:" plus that value, which words() routes to the tag
                        // message.
                        if (problem.kind == CloudProblem.Kind.REFUSED && field != null) {
                            String reason = problem.reason();
                            // For the tag text, the specific tag problem replaces the reason.
                            if ("persona.prefix.text".equals(field) && problem.problem() != null) {
                                reason = "tag:" + problem.problem();
                            }
                            mProblems.add(new String[]{field, reason == null ? "range" : reason});
                            redraw();
                            bar();
                            Haptics.reject(mBar == null ? null : mBar.saveButton());
                            toast(getString(R.string.projects_cloud_settings_fix_first));
                            return;
                        }
                        // Other failures refresh the bar, now not saving, and pass the problem to
                        // the shared problem handler.
                        bar();
                        problem(problem, mBar == null ? null : mBar.saveButton());
                    }
                });
    }

    @Override protected void onBack() {
        // Leaves at once when nothing changed; otherwise asks first, and the keep button only
        // closes the dialog.
        if (!dirty()) { leaveNow(); return; }
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.projects_cloud_discard_title)
                .setMessage(R.string.projects_cloud_discard_body)
                .setPositiveButton(R.string.projects_cloud_discard_confirm, (d, w) -> leaveNow())
                .setNegativeButton(R.string.projects_cloud_discard_keep, null)
                .show();
    }
}
