/*
 * Each start requests three things for the account: the deal summary, the latest page of receipts
 * and, when the service has the "report" feature, the weekly figures of every Plus account. Each
 * answer goes into its own field and triggers a full render. Only a summary failure is shown, as a
 * retry screen, and the summary alone decides whether the page still shows loading. Money is
 * formatted with the server of the last Plus doc the service holds, which is read again when item
 * names arrive.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudApi;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusModel;
import gg.melnonix.mobile.ui.PixelSprites;

import java.util.ArrayList;
import java.util.List;

/**
 * What a Plus assistant traded: the deals summed up per item, the latest receipts, and the weekly
 * report of every Plus account where the service offers it.
 */
public final class PlusSummaryFragment extends CloudScreen {

    /**
     * Null until the first summary arrives; until then render shows only loading.
     */
    private CloudApi.DealSummary mSummary;
    /**
     * Null or empty hides the receipts section; a failed fetch leaves it as it was.
     */
    private List<PlusModel.Receipt> mReceipts;
    /**
     * Null or empty hides the weekly section; it stays null when the report feature is off.
     */
    private List<CloudModel.WeeklyAccount> mWeekly;
    /**
     * Set only by a failed summary fetch.
     */
    private boolean mFailed;
    /**
     * The service's last stored Plus doc, used only for its server's money format; it may be null.
     */
    private CloudModel.PlusDoc mDoc;

    @Override
    protected void created(View view) {
        mHeader.setTitle(getString(R.string.projects_plus_report));
    }

    @Override
    protected void started() {
        // Loads again each time `started` is called, so every return to the screen asks for fresh
        // figures.
        load();
    }

    private void load() {
        String acct = accountId();
        // Only a summary failure sets the flag; clearing it here lets a retry show loading and the
        // new result.
        mFailed = false;
        mService.dealSummary(acct, new CloudService.Result<CloudApi.DealSummary>() {
            @Override public void ok(CloudApi.DealSummary summary) {
                mSummary = summary;
                if (alive()) render();
            }

            @Override public void failed(CloudProblem problem) {
                mFailed = true;
                if (alive()) render();
            }
        });
        mService.receipts(acct, null, new CloudService.Result<PlusModel.ReceiptPage>() {
            @Override public void ok(PlusModel.ReceiptPage page) {
                mReceipts = page.receipts;
                if (alive()) render();
            }

            // A receipts failure is ignored; the section stays hidden or keeps the older receipts.
            @Override public void failed(CloudProblem problem) { }
        });
        if (mService.plusFeature("report")) {
            mService.weekly(new CloudService.Result<List<CloudModel.WeeklyAccount>>() {
                @Override public void ok(List<CloudModel.WeeklyAccount> weekly) {
                    mWeekly = weekly;
                    if (alive()) render();
                }

                // A weekly failure is ignored in the same way.
                @Override public void failed(CloudProblem problem) { }
            });
        }
        // Read from the service, not fetched, so it can be null. `ensureItemNames` asks for item
        // names, and `namesArrived` then renders again.
        mDoc = mService.lastPlus(acct);
        ensureItemNames();
    }

    @Override
    protected void namesArrived() {
        // The doc may have been stored since `load`, so it is read again before rendering.
        mDoc = mService.lastPlus(accountId());
        render();
    }

    @Override
    protected void render() {
        LinearLayout content = clear();
        if (content == null) return;
        Context c = ctx();
        CloudModel.Account account = account();
        if (account != null) mHeader.setCaption(account.name);
        if (mFailed) {
            content.addView(CloudUi.empty(c, PixelSprites.Sprite.FAILED, getString(R.string.projects_plus_load_failed)));
            content.addView(CloudUi.textButton(c, getString(R.string.projects_cloud_retry), v -> load()),
                    new LinearLayout.LayoutParams(-2, -2));
            return;
        }
        if (mSummary == null) {
            content.addView(CloudUi.loading(c));
            return;
        }
        // Without a doc, money is formatted with a null server.
        PlusModel.Server server = mDoc == null ? null : mDoc.server;
        content.addView(CloudUi.section(c, getString(R.string.projects_plus_summary_week)));
        // An empty summary shows a note instead of rows.
        if (mSummary.items.isEmpty()) {
            content.addView(CloudUi.note(c, getString(R.string.projects_audit_no_trades_today)));
        } else {
            LinearLayout group = CloudUi.group(c);
            List<View> rows = new ArrayList<>();
            for (CloudModel.ItemSummary item : mSummary.items) {
                CloudUi.Row row = CloudUi.figureRow(c, CloudWords.qtyItem(c, item.qty, itemName(item.item)),
                        PlusWords.money(c, item.total, server));
                // An item counts as a sale only when its side is "sell"; anything else is shown as
                // a buy.
                row.setLine(getString("sell".equals(item.side) ? R.string.projects_form_sell : R.string.projects_form_buy)
                        + " · " + getString(R.string.projects_plus_summary_unit, PlusWords.money(c, item.avgUnit, server)),
                        R.color.projects_ash_400);
                rows.add(row.view);
            }
            CloudUi.fill(group, rows);
            content.addView(group);
        }

        if (mReceipts != null && !mReceipts.isEmpty()) {
            content.addView(CloudUi.section(c, getString(R.string.projects_plus_summary_receipts)));
            LinearLayout group = CloudUi.group(c);
            List<View> rows = new ArrayList<>();
            // The current time in seconds, the same unit that `r.at` is compared in for the
            // receipt ages.
            long now = mService.nowMs() / 1000;
            for (PlusModel.Receipt r : mReceipts) {
                CloudUi.Row row = CloudUi.figureRow(c, PlusWords.deal(c, r.qty, r.item, r.price, r.pay, server, this::itemName),
                        CloudWords.past(c, r.at, now, false));
                row.setLine(r.counterpart, R.color.projects_ash_400);
                rows.add(row.view);
            }
            CloudUi.fill(group, rows);
            content.addView(group);
        }

        if (mWeekly != null && !mWeekly.isEmpty()) {
            content.addView(CloudUi.section(c, getString(R.string.projects_cloud_notify_weekly)));
            LinearLayout group = CloudUi.group(c);
            List<View> rows = new ArrayList<>();
            for (CloudModel.WeeklyAccount w : mWeekly) {
                // Net result of the week: earned 500 and spent 200 shows 300.
                CloudUi.Row row = CloudUi.figureRow(c, w.name, PlusWords.money(c, w.earned - w.spent, server));
                row.setLine(getString(R.string.projects_plus_summary_weekly_line, w.bought, w.sold, w.pms),
                        R.color.projects_ash_400);
                rows.add(row.view);
            }
            CloudUi.fill(group, rows);
            content.addView(group);
        }
    }
}
