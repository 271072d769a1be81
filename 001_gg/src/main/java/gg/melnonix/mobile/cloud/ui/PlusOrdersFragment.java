/*
 * Shows an account's Plus orders: `mService.plus` loads `mDoc` once, and `render` rebuilds the
 * whole screen from `mDoc` and the flags `mFailed`, `mChecking` and `mDataFailed`. Every order row
 * and the add row open `PlusOrderSheet`, which calls back through the Host methods. New, changed
 * and removed orders go to the service with `mDoc.aiRev` and share one `answer` callback, which
 * merges the result into `mDoc` and loads again. Typed text goes through `check`, which asks the
 * service for a draft. An inventory pick comes back as a fragment result under `PICK_KEY`, and
 * `picked` then asks the service to describe it. Item data is requested after each successful
 * load, so the sheet can name items.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.cloud.PlusModel;
import gg.melnonix.mobile.cloud.inventory.CloudInventoryFragment;
import gg.melnonix.mobile.cloud.items.ItemData;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;

import java.util.ArrayList;
import java.util.List;

/**
 * A Plus assistant's buy and sell orders: each with its live status, a new one written in plain
 * words (checked by the service into a form) or picked from the in-game inventory, and the form to
 * change or remove one.
 */
public final class PlusOrdersFragment extends CloudScreen implements PlusOrderSheet.Host {

    /**
     * Result key shared by `CloudInventoryFragment.pick` and the listener set in `created`; both
     * must use the same string for a pick to arrive.
     */
    private static final String PICK_KEY = "gg.melnonix.mobile.cloud.ORDER_PICK";

    /**
     * Null until the first load answers; render shows it as loading, and the save methods refuse
     * while it is null.
     */
    private CloudModel.PlusDoc mDoc;
    /**
     * Set when the doc load fails; render then shows only the retry view until `load` clears it.
     */
    private boolean mFailed;
    /**
     * Set when item data could not be fetched; the sheet reads it through `dataFailed` and can
     * call `retryData`.
     */
    private boolean mDataFailed;
    /**
     * True while typed text is with the service; it disables the check button and makes `check`
     * ignore a second tap.
     */
    private boolean mChecking;
    /**
     * Rebuilt on each render, with the old field's value carried into the new one, so a redraw
     * keeps what was typed.
     */
    private CloudUi.Field mText;

    @Override
    protected void created(View view) {
        mHeader.setTitle(getString(R.string.projects_plus_rules));
        // Tied to the view lifecycle, so a pick result is delivered only while this view exists.
        getParentFragmentManager().setFragmentResultListener(PICK_KEY, getViewLifecycleOwner(),
                (key, result) -> picked(result));
    }

    @Override
    protected void started() {
        // Loads only the first time; a restart with a doc already held keeps showing it.
        if (mDoc == null) load();
    }

    private void load() {
        // Clears the failure flag; the screen keeps its current view until the answer arrives and
        // renders.
        mFailed = false;
        mService.plus(accountId(), new CloudService.Result<CloudModel.PlusDoc>() {
            @Override public void ok(CloudModel.PlusDoc doc) {
                mDoc = doc;
                if (alive()) render();
                // Item data depends on `mDoc.server`, so it is requested only once a doc exists,
                // even when the view is gone.
                retryData();
            }

            @Override public void failed(CloudProblem problem) {
                mFailed = true;
                if (alive()) render();
            }
        });
    }

    @Override
    protected void render() {
        LinearLayout content = clear();
        // Nothing is built when `clear` has no content to draw into.
        if (content == null) return;
        Context c = ctx();
        CloudModel.Account account = account();
        if (account != null) mHeader.setCaption(account.name);
        // A failure is shown even if a doc from an earlier load is still held.
        if (mFailed) {
            content.addView(CloudUi.empty(c, PixelSprites.Sprite.FAILED, getString(R.string.projects_plus_load_failed)));
            content.addView(CloudUi.textButton(c, getString(R.string.projects_cloud_retry), v -> load()),
                    new LinearLayout.LayoutParams(-2, -2));
            return;
        }
        if (mDoc == null) {
            content.addView(CloudUi.loading(c));
            return;
        }
        PlusConfig config = new PlusConfig(mDoc.config);
        LinearLayout list = CloudUi.group(c);
        List<View> rows = new ArrayList<>();
        for (JsonObject order : config.orders()) {
            String id = Json.str(order, "id", "");
            long qty = Json.num(order, "qty", 1);
            long target = Json.num(order, "target", 0);
            // The shown price is the order's total: with unit "each" the target is per item, so
            // qty 3 at target 50 gives 150; any other unit, or none (read as "total"), uses the
            // target as it is.
            long price = "each".equals(Json.str(order, "unit", "total")) ? target * qty : target;
            String item = Json.str(order, "item", "");
            CloudUi.Row row = CloudUi.row(c, R.drawable.projects_ic_package,
                    PlusWords.deal(c, qty, item, price, Json.str(order, "pay", "money"), mDoc.server, this::name),
                    v -> PlusOrderSheet.open(this, order, null, null));
            PlusModel.OrderView view = mDoc.orders.get(id);
            String side = Json.str(order, "side", "buy");
            // An order with no status from the service yet is shown as "looking".
            row.setLine(PlusWords.status(c, view == null ? "looking" : view.status, side), R.color.projects_ash_400);
            rows.add(row.view);
        }
        // The last row opens an empty form for a new order.
        rows.add(CloudUi.addRow(c, getString(R.string.projects_form_new_title),
                v -> PlusOrderSheet.open(this, null, null, null)).view);
        CloudUi.fill(list, rows);
        content.addView(list);

        content.addView(CloudUi.section(c, getString(R.string.projects_plus_orders_write)));
        LinearLayout write = CloudUi.group(c);
        // The previous field's text is kept across the rebuild; on the first render it starts
        // empty.
        mText = CloudUi.field(c, getString(R.string.projects_plus_orders_text), mText == null ? "" : mText.value(),
                getString(R.string.projects_plus_orders_hint), InputType.TYPE_CLASS_TEXT);
        write.addView(mText.view);
        content.addView(write);
        Button check = CloudUi.button(c, getString(R.string.projects_plus_orders_check), true, this::check);
        check.setEnabled(!mChecking);
        content.addView(check, CloudUi.matchWrap());
    }

    /** The service reads the typed order into a draft the form opens with. */
    private void check(View from) {
        String text = mText.value().trim();
        // Empty text, or a check already running, gives a reject buzz and sends nothing.
        if (text.isEmpty() || mChecking) {
            Haptics.reject(from);
            return;
        }
        mChecking = true;
        // Renders at once so the check button shows as disabled while the request runs.
        render();
        mService.checkOrder(accountId(), text, lang(), new CloudService.Result<PlusModel.Check>() {
            @Override public void ok(PlusModel.Check checked) {
                // The flag is reset even when the view is gone, so a later view does not start
                // with the button disabled.
                mChecking = false;
                if (!alive()) return;
                // The field is emptied only on success, so a failed check leaves the text for
                // another try.
                mText.input.setText("");
                render();
                PlusOrderSheet.open(PlusOrdersFragment.this, null, checked.draft, null);
            }

            @Override public void failed(CloudProblem problem) {
                mChecking = false;
                if (!alive()) return;
                render();
                problem(problem, from);
            }
        });
    }

    /** An item chosen in the inventory: the service names it, and the form opens with it. */
    private void picked(Bundle result) {
        int slot = result.getInt(CloudInventoryFragment.PICKED_SLOT);
        String id = result.getString(CloudInventoryFragment.PICKED_ID);
        // The command number is optional: it is null when the bundle lacks it, and widened from
        // int to long otherwise.
        Long cmd = result.containsKey(CloudInventoryFragment.PICKED_CMD)
                ? (long) result.getInt(CloudInventoryFragment.PICKED_CMD) : null;
        String model = result.getString(CloudInventoryFragment.PICKED_MODEL);
        mService.pick(accountId(), slot, id, cmd, model, new CloudService.Result<PlusModel.Pick>() {
            @Override public void ok(PlusModel.Pick pick) {
                if (!alive()) return;
                // The form opens with the item reference, requirement and custom data that the
                // service returned for the picked slot.
                PlusOrderSheet.openPicked(PlusOrdersFragment.this, pick.ref, pick.req, pick.custom);
            }

            @Override public void failed(CloudProblem problem) {
                if (alive()) problem(problem, getView());
            }
        });
    }

    /**
     * Builds a new doc from the written config, revision and ad preview, stores it with the
     * service, then loads again for fresh order statuses; that load replaces `mDoc` when it
     * answers.
     */
    private void written(PlusModel.Written w) {
        mDoc = mDoc.with(w.config, w.aiRev, null, w.adPreview, null);
        mService.rememberDoc(accountId(), mDoc);
        load();
    }

    /**
     * One callback shared by new, changed and removed orders. On success it buzzes, merges the
     * result and tells the sheet it saved. On failure it tells the sheet it did not, loads again
     * after a conflict so the next write carries the current aiRev, and shows the problem. Once
     * the view is gone nothing runs, so `done` is then never called.
     */
    private CloudService.Result<PlusModel.Written> answer(View anchor, PlusOrderSheet.Saved done) {
        return new CloudService.Result<PlusModel.Written>() {
            @Override public void ok(PlusModel.Written w) {
                if (!alive()) return;
                Haptics.confirm(anchor);
                written(w);
                if (done != null) done.saved(true);
            }

            @Override public void failed(CloudProblem problem) {
                if (!alive()) return;
                if (done != null) done.saved(false);
                if (problem.kind == CloudProblem.Kind.CONFLICT) load();
                problem(problem, anchor);
            }
        };
    }

    // -- PlusOrderSheet.Host ---------------------------------------------------------------

    @Override public Context context() { return requireContext(); }

    @Override public CloudModel.PlusDoc doc() { return mDoc; }

    /**
     * Item data cached for the doc's server, or null before the doc has loaded.
     */
    @Override public ItemData data() { return mDoc == null ? null : mService.cachedItemData(mDoc.server.mc); }

    @Override public boolean dataFailed() { return mDataFailed; }

    @Override public long nowSeconds() { return mService.nowSeconds(); }

    @Override public String name(String ref) { return itemName(ref); }

    @Override public String lang() { return super.lang(); }

    @Override public BottomPanel sheet(BottomPanel panel) { return keep(panel); }

    /**
     * Does nothing without a doc. On success it only redraws; the data itself is not kept here,
     * because `data()` asks the service cache.
     */
    @Override public void retryData() {
        if (mDoc == null) return;
        mDataFailed = false;
        mService.itemData(mDoc.server.mc, new CloudService.Result<ItemData>() {
            @Override public void ok(ItemData data) {
                if (alive()) render();
            }

            @Override public void failed(CloudProblem problem) {
                // No render on failure; the flag is read only when the sheet asks for it.
                mDataFailed = true;
            }
        });
    }

    /**
     * Picking needs a known account that has a host and the inventory feature.
     */
    @Override public boolean pickAllowed() {
        CloudModel.Account account = account();
        return account != null && account.host != null && account.features.inventory();
    }

    @Override public void pickForForm() {
        CloudInventoryFragment.pick(this, accountId(), PICK_KEY);
    }

    @Override public boolean saveNew(View anchor, JsonObject order, JsonArray customs, boolean fromDraft,
            PlusOrderSheet.Saved done) {
        // Returns false and sends nothing before the doc has loaded; otherwise `done` hears the
        // outcome later through `answer`.
        if (mDoc == null) return false;
        mService.postOrder(accountId(), mDoc.aiRev, order, customs, null, answer(anchor, done));
        return true;
    }

    @Override public boolean saveChange(View anchor, String orderId, JsonObject delta, PlusOrderSheet.Saved done) {
        if (mDoc == null) return false;
        // Like `saveNew`, the write carries the doc's aiRev; a CONFLICT answer makes `answer`
        // reload.
        mService.patchOrder(accountId(), mDoc.aiRev, orderId, delta, answer(anchor, done));
        return true;
    }

    @Override public void removeOrder(View anchor, JsonObject order) {
        if (mDoc == null) return;
        // Removal passes no `done` callback; an order without an id is sent with an empty id.
        mService.deleteOrder(accountId(), mDoc.aiRev, Json.str(order, "id", ""), answer(anchor, null));
    }
}
