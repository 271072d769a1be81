/*
 * Shows the account's pending approvals as cards and, when the "inbox" Plus feature is on, a list
 * of player conversations below them. `load` starts both requests. Each callback stores its result
 * and re-renders if the screen is still alive, and `render` rebuilds the whole content from
 * `mFailed`, `mApprovals` and `mThreads`. A decision marks the approval id in `mBusy`, which
 * disables that card's buttons until the service answers. After a rejection, a report field and
 * send button are slipped in at the top of the content.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudApi;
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
 * The deals a Plus assistant waits on the owner for, each to approve (with a new top price, if
 * wanted) or reject, and the conversations with players below them. A rejection can be reported
 * as wrong, so the service learns from it.
 */
public final class PlusApprovalsFragment extends CloudScreen {

    /**
     * Null until the approvals request succeeds, and render shows a loading view while it is null.
     */
    private List<CloudModel.Approval> mApprovals;
    /**
     * Stays null when the inbox feature is off or its request fails, and then no conversation
     * section is drawn.
     */
    private List<CloudModel.InboxThread> mThreads;
    /**
     * Only the approvals request sets this; an inbox failure never does.
     */
    private boolean mFailed;
    /**
     * Ids of approvals whose decision request is still running, used to disable their buttons and
     * ignore repeat taps.
     */
    private final List<String> mBusy = new ArrayList<>();
    /**
     * May be null, in which case deal wording gets a null server.
     */
    private CloudModel.PlusDoc mDoc;

    @Override
    protected void created(View view) {
        mHeader.setTitle(getString(R.string.projects_plus_approvals));
    }

    @Override
    protected void started() {
        // Fetches again on every start, not only the first.
        load();
    }

    private void load() {
        String acct = accountId();
        // Cleared so a retry leaves the failure view. Until the callback, render shows whatever
        // `mApprovals` already holds.
        mFailed = false;
        mService.approvals(acct, new CloudService.Result<List<CloudModel.Approval>>() {
            @Override public void ok(List<CloudModel.Approval> list) {
                mApprovals = list;
                // The callback can arrive after the screen is gone, so drawing is skipped then.
                if (alive()) render();
            }

            @Override public void failed(CloudProblem problem) {
                mFailed = true;
                if (alive()) render();
            }
        });
        if (mService.plusFeature("inbox")) {
            mService.inbox(acct, new CloudService.Result<CloudApi.InboxList>() {
                @Override public void ok(CloudApi.InboxList list) {
                    mThreads = list.threads;
                    if (alive()) render();
                }

                // Failure is silent: the conversation section simply stays absent.
                @Override public void failed(CloudProblem problem) { }
            });
        }
        mDoc = mService.lastPlus(acct);
        ensureItemNames();
    }

    @Override
    protected void namesArrived() {
        // Re-reads the cached doc so cards drawn after names arrive use its current server.
        mDoc = mService.lastPlus(accountId());
        render();
    }

    @Override
    protected void render() {
        LinearLayout content = clear();
        CloudModel.Account account = account();
        // `clear` can return null when there is no content view to draw into.
        if (content == null) return;
        Context c = ctx();
        if (account != null) mHeader.setCaption(account.name);
        // Failure wins over older data, so a failed reload hides approvals from an earlier
        // successful load.
        if (mFailed) {
            content.addView(CloudUi.empty(c, PixelSprites.Sprite.FAILED, getString(R.string.projects_plus_load_failed)));
            content.addView(CloudUi.textButton(c, getString(R.string.projects_cloud_retry), v -> load()),
                    new LinearLayout.LayoutParams(-2, -2));
            return;
        }
        if (mApprovals == null) {
            content.addView(CloudUi.loading(c));
            return;
        }
        // An empty list shows a note, but conversations below are still drawn.
        if (mApprovals.isEmpty()) {
            content.addView(CloudUi.note(c, getString(R.string.projects_plus_approvals_none)));
        }
        for (CloudModel.Approval approval : mApprovals) content.addView(card(c, approval));

        if (mThreads != null && !mThreads.isEmpty()) {
            content.addView(CloudUi.section(c, getString(R.string.projects_plus_inbox_title)));
            LinearLayout group = CloudUi.group(c);
            List<View> rows = new ArrayList<>();
            for (CloudModel.InboxThread thread : mThreads) {
                // Each row opens the thread screen with the account arguments plus this thread's
                // name.
                CloudUi.Row row = CloudUi.row(c, R.drawable.projects_ic_chats, thread.name, v -> {
                    Bundle args = args(accountId());
                    args.putString(PlusThreadFragment.ARG_NAME, thread.name);
                    open(PlusThreadFragment.class, args);
                });
                row.setLine(thread.lastText, R.color.projects_ash_400);
                row.setCount(thread.unread);
                rows.add(row.view);
            }
            CloudUi.fill(group, rows);
            content.addView(group);
        }
    }

    private View card(Context c, CloudModel.Approval a) {
        LinearLayout card = CloudUi.group(c);
        LinearLayout.LayoutParams lp = CloudUi.matchWrap();
        lp.topMargin = CloudUi.dp(c, 10);
        card.setLayoutParams(lp);
        int pad = CloudUi.dp(c, 14);
        card.setPadding(pad, pad, pad, pad);
        PlusWords.Namer names = this::itemName;
        String deal = PlusWords.deal(c, a.qty, a.item, a.price, a.pay, mDoc == null ? null : mDoc.server, names);
        // With a counterpart "Ann" the heading reads "Ann · " followed by the deal text.
        TextView head = CloudUi.text(c, a.counterpart == null ? deal : a.counterpart + " · " + deal,
                15, R.color.projects_bone_100, true);
        card.addView(head);
        for (String why : a.why) {
            String words = CloudWords.why(c, why);
            // Reasons that `CloudWords.why` cannot word (null) are skipped.
            if (words != null) card.addView(CloudUi.note(c, words));
        }
        // The field is created empty each time the card is built.
        CloudUi.Field max = CloudUi.field(c, getString(R.string.projects_plus_approvals_max), "", null,
                InputType.TYPE_CLASS_NUMBER);
        card.addView(max.view);
        boolean busy = mBusy.contains(a.id);
        LinearLayout buttons = new LinearLayout(c);
        Button reject = CloudUi.button(c, getString(R.string.projects_cloud_reject), false,
                v -> decide(v, a, false, null));
        reject.setEnabled(!busy);
        buttons.addView(reject, CloudUi.weight(1f));
        Button approve = CloudUi.button(c, getString(R.string.projects_plus_approvals_approve), true, v -> {
            String typed = max.value().trim();
            // Empty input means no new top price (null). Non-empty text that `parseAmount`
            // rejects, such as "abc", shows a price error and sends nothing.
            Long newMax = typed.isEmpty() ? null : PlusConfig.parseAmount(typed);
            if (!typed.isEmpty() && newMax == null) {
                max.setError(getString(R.string.projects_form_error_price));
                Haptics.reject(v);
                return;
            }
            decide(v, a, true, newMax);
        });
        approve.setEnabled(!busy);
        LinearLayout.LayoutParams ap = CloudUi.weight(1f);
        ap.setMarginStart(CloudUi.dp(c, 10));
        buttons.addView(approve, ap);
        card.addView(buttons, CloudUi.matchWrap());
        return card;
    }

    private void decide(View from, CloudModel.Approval a, boolean approve, Long newMax) {
        // Blocks a second tap that lands before the re-render disables the buttons.
        if (mBusy.contains(a.id)) return;
        mBusy.add(a.id);
        // Re-renders so this card's buttons show as disabled while the request runs.
        render();
        mService.decide(accountId(), a.id, approve, newMax, new CloudService.Result<CloudModel.Approval>() {
            @Override public void ok(CloudModel.Approval decided) {
                // Busy is cleared before the alive check so the id is never left stuck in the
                // list.
                mBusy.remove(a.id);
                if (!alive()) return;
                Haptics.confirm(from);
                // Removes the original card object; the returned approval is only passed on for
                // the report.
                mApprovals.remove(a);
                render();
                // Only rejections offer a report.
                if (!approve) offerReport(decided);
            }

            @Override public void failed(CloudProblem problem) {
                mBusy.remove(a.id);
                if (!alive()) return;
                // A closed or missing approval is no longer pending, so it is dropped locally too;
                // other failures keep the card so it can be tried again.
                if (problem.is("approval_closed") || problem.is("approval_not_found")) mApprovals.remove(a);
                render();
                problem(problem, from);
            }
        });
    }

    /** After a rejection: a short line telling the service what was wrong about asking. */
    private void offerReport(CloudModel.Approval rejected) {
        // Added straight into the current content without a render, so the next render removes the
        // field and button.
        LinearLayout content = mContent;
        if (content == null) return;
        Context c = ctx();
        CloudUi.Field why = CloudUi.field(c, getString(R.string.projects_plus_approvals_report), "", null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The field goes at index 0 and the button at index 1, above the first card.
        content.addView(why.view, 0);
        content.addView(CloudUi.textButton(c, getString(R.string.projects_plus_inbox_send), v -> {
            String text = why.value().trim();
            // Empty text sends nothing.
            if (text.isEmpty()) return;
            mService.refusalReport(accountId(), text, new CloudService.Result<com.google.gson.JsonObject>() {
                @Override public void ok(com.google.gson.JsonObject value) {
                    // On success the re-render also clears away the report field and button.
                    if (alive()) render();
                }

                @Override public void failed(CloudProblem problem) {
                    if (alive()) problem(problem, v);
                }
            });
        }), 1, new LinearLayout.LayoutParams(-2, -2));
    }
}
