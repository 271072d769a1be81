/*
 * Walks the owner through `PlusEditors.QUESTIONS` one page at a time, with `mStep` choosing the
 * question and Back and Next only moving `mStep` and redrawing. Every change is written to the
 * service's setup draft. On the first `begin` a stored draft replaces the edited config, so an
 * interrupted setup resumes with its answers. The last page's button runs `finish`, which checks
 * the config, saves it with `putPlus`, clears the draft, then resumes the assistant before
 * leaving. The `PlusEditors.Host` methods mostly forward to the base screen, so the shared editors
 * can read and change `mEdit`.
 */
package gg.melnonix.mobile.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.ui.Haptics;

/**
 * The first setup of a Plus assistant, one question a page (money, deals, chat, talk, who, hours,
 * the rest). The answers are kept as a draft on the phone while the owner goes through them; the
 * last page saves them and starts the assistant.
 */
public final class PlusSetupFragment extends PlusScreen implements PlusEditors.Host {

    /**
     * Index into `PlusEditors.QUESTIONS`. Back appears only above 0, and the last index shows the
     * begin button instead of Next, so the index stays in range.
     */
    private int mStep;
    /**
     * Kept for the editors through `notNow` and `setNotNow`; it is not part of the saved draft.
     */
    private boolean mNotNow;
    /**
     * Makes `begin` read the stored draft only once, so later `begin` calls do not read it again.
     */
    private boolean mDraftLoaded;

    @Override
    protected int title() {
        return R.string.projects_plus_title;
    }

    @Override
    protected void begin(CloudModel.PlusDoc doc) {
        super.begin(doc);
        // After the first call `draft` stays null, so the setup that `super.begin` made from the
        // doc stands.
        JsonObject draft = mDraftLoaded ? null : mService.setupDraft(accountId());
        mDraftLoaded = true;
        if (draft != null) {
            // The stored draft replaces the config that `super.begin` set up from the doc.
            mEdit = new PlusConfig(draft);
            redraw();
        }
    }

    /** The draft lives on the phone; the page never asks to discard it. */
    @Override
    protected boolean dirty() {
        return false;
    }

    @Override
    public void changed() {
        super.changed();
        // Each change is stored at once as the draft, so leaving midway loses nothing.
        if (mEdit != null) mService.setSetupDraft(accountId(), mEdit.toJson());
    }

    @Override
    protected void draw(LinearLayout body) {
        Context c = ctx();
        String question = PlusEditors.QUESTIONS[mStep];
        // Numbered from 1 for the owner, so with `mStep` 2 the step text starts at 3.
        TextView step = CloudUi.text(c, getString(R.string.projects_plus_setup_step, mStep + 1,
                PlusEditors.QUESTIONS.length), 13, R.color.projects_ash_400, true);
        step.setPadding(CloudUi.dp(c, 8), CloudUi.dp(c, 12), CloudUi.dp(c, 8), 0);
        body.addView(step);
        body.addView(CloudUi.section(c, getString(PlusEditors.title(question))));
        String lede = PlusEditors.lede(c, question);
        if (lede != null) body.addView(CloudUi.note(c, lede));
        PlusEditors.draw(question, body, this, new PlusEditors.Drawn(), false, true);

        LinearLayout nav = new LinearLayout(c);
        if (mStep > 0) {
            nav.addView(CloudUi.button(c, getString(R.string.projects_plus_setup_back), false, v -> {
                mStep--;
                redraw();
            }), CloudUi.weight(1f));
        }
        // On the last page the button reads begin and runs `finish` instead of moving on.
        boolean last = mStep == PlusEditors.QUESTIONS.length - 1;
        Button next = CloudUi.button(c, getString(last ? R.string.projects_plus_begin : R.string.projects_plus_setup_next),
                true, v -> {
                    if (last) {
                        finish(v);
                    } else {
                        mStep++;
                        redraw();
                    }
                });
        // Disabled while saving, so the button cannot start `finish` twice; `finish` also checks
        // `mSaving`.
        next.setEnabled(!mSaving);
        LinearLayout.LayoutParams lp = CloudUi.weight(1f);
        // The gap before Next is needed only when Back sits beside it.
        lp.setMarginStart(CloudUi.dp(c, mStep > 0 ? 10 : 0));
        nav.addView(next, lp);
        LinearLayout.LayoutParams navLp = CloudUi.matchWrap();
        navLp.topMargin = CloudUi.dp(c, 20);
        body.addView(nav, navLp);
        body.addView(CloudUi.note(c, getString(R.string.projects_setup_rail_foot)));
    }

    /** Saves the answers as the assistant's settings, then starts it. */
    private void finish(View from) {
        CloudModel.Account account = account();
        CloudModel.PlusDoc doc = mDoc;
        // With no account, doc or config, or while a save is running, the tap does nothing.
        if (account == null || doc == null || mEdit == null || mSaving) return;
        mProblems.clear();
        // Checks the whole config against the server's deal limit and the approval timeout range
        // at the current time. Each problem is kept as field and reason for the editors, and any
        // problem stops the save.
        for (PlusConfig.Problem p : mEdit.check(doc.server.maxDeal, doc.rules.approvalTimeoutMin,
                doc.rules.approvalTimeoutMax, mService.nowSeconds())) {
            mProblems.add(new String[]{p.field, p.reason});
        }
        if (!mProblems.isEmpty()) {
            Haptics.reject(from);
            redraw();
            toast(getString(R.string.projects_cloud_settings_fix_first));
            return;
        }
        JsonObject settings = mEdit.settingsJson();
        settings.remove("ready");
        mSaving = true;
        redraw();
        // Two steps in order: save the settings at the doc's aiRev, and only then resume the
        // assistant.
        mService.putPlus(account.id, doc.aiRev, settings, new CloudService.Result<CloudModel.PlusDoc>() {
            @Override public void ok(CloudModel.PlusDoc latest) {
                // The draft is cleared as soon as the settings are saved, before the resume is
                // known to succeed.
                mService.setSetupDraft(account.id, null);
                mService.control(account.id, "resume", null, new CloudService.Result<JsonObject>() {
                    @Override public void ok(JsonObject status) {
                        mSaving = false;
                        if (!alive()) return;
                        Haptics.confirm(from);
                        toast(getString(R.string.projects_plus_saved));
                        // The screen is left only when both the save and the resume succeed.
                        leaveNow();
                    }

                    @Override public void failed(CloudProblem problem) {
                        mSaving = false;
                        if (!alive()) return;
                        // After a failed resume the page restarts from the saved doc, whose
                        // settings are already stored.
                        begin(latest);
                        problem(problem, from);
                    }
                });
            }

            @Override public void failed(CloudProblem problem) {
                mSaving = false;
                if (!alive()) return;
                // After a failed save the draft and the edits are still in place, so the owner can
                // try again.
                redraw();
                problem(problem, from);
            }
        });
    }

    // --- PlusEditors.Host ---

    @Override public Context ctx() { return super.ctx(); }
    @Override public Activity activity() { return requireActivity(); }
    /**
     * Editors never get null: before a config exists they get a fresh empty one, and changes to it
     * are not kept.
     */
    @Override public PlusConfig edit() { return mEdit != null ? mEdit : new PlusConfig(new JsonObject()); }
    @Override public PlusConfig original() { return mOriginal; }
    @Override public CloudModel.PlusDoc doc() { return mDoc; }
    @Override public CloudService service() { return mService; }
    @Override public String accountId() { return super.accountId(); }
    @Override public String problemAt(String id) { return super.problemAt(id); }
    @Override public void rebuild() { redraw(); }
    @Override public boolean notNow() { return mNotNow; }
    @Override public void setNotNow(boolean value) { mNotNow = value; }
    @Override public void toast(CharSequence message) { super.toast(message); }
    @Override public void problem(CloudProblem problem, View anchor) { super.problem(problem, anchor); }
    /**
     * Opens the orders screen for the same account.
     */
    @Override public void openOrders() { openFor(PlusOrdersFragment.class, accountId()); }
    @Override public boolean alive() { return super.alive(); }
}
