/*
 * Builds the bottom-panel form that creates or edits a Plus trade order, and turns what is entered
 * into the order JSON the host sends. The static entry points construct a Form. Its constructor
 * seeds mutable fields (side, item, pay, unit, style, trade, days, req, newCustom) from an
 * existing order, a draft or a picked item. build and redrawDynamic then recreate the views from
 * those fields after each relevant change. Input listeners write straight back into the fields and
 * the req object, so the fields, not the views, carry the state across redraws. save validates
 * everything, then passes either a diff of changed keys (edit) or the full object plus the custom
 * items it references (create) to the Host, whose Saved callback closes the panel or re-enables
 * the form.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.cloud.PlusModel;
import gg.melnonix.mobile.cloud.items.ItemData;
import gg.melnonix.mobile.cloud.plus.OrderDraft;
import gg.melnonix.mobile.cloud.plus.PlusText;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The create / edit form for a Plus order, shown in a bottom panel.
 */
final class PlusOrderSheet {

    /** What the opener wires in. */
    interface Host {
        Context context();
        CloudModel.PlusDoc doc();
        /**
         * Every read of data() in the form is null-checked; without it, item info, enchantment
         * rows and the search catalog fall back or show the retry note.
         */
        ItemData data();              // may be null
        boolean dataFailed();
        long nowSeconds();
        /**
         * Display name for an item ref; nameOf uses it for every ref that is not a custom item
         * held in this form's newCustom map.
         */
        String name(String ref);
        String lang();
        /**
         * Every panel the form opens (the form itself, the enchantment picker and the item search)
         * passes through here, and the returned panel is the one later shown and dismissed.
         */
        BottomPanel sheet(BottomPanel panel);
        /**
         * Called from the retry buttons shown when item data failed to load, both in the form body
         * and in the search picker.
         */
        void retryData();
        boolean pickAllowed();
        /**
         * Called only after the form panel has been dismissed, because picking leaves the form; a
         * later openPicked builds a fresh form with the result.
         */
        void pickForForm();
        /**
         * Fire the save. Returns true when actually sent, false when it was
         * refused and the form should stay open.
         */
        boolean saveNew(View anchor, JsonObject order, JsonArray customs, boolean fromDraft, Saved done);
        /**
         * Edit counterpart of saveNew: delta holds only the keys changed() found different, plus
         * until when a new lifetime was picked, and a false return keeps the form open with save
         * re-enabled through sent().
         */
        boolean saveChange(View anchor, String orderId, JsonObject delta, Saved done);
        /**
         * Invoked after the form panel is dismissed, with the order object as it was opened.
         */
        void removeOrder(View anchor, JsonObject order);
    }

    /** Fired once the save answers: true = applied and the panel is closing. */
    interface Saved {
        /**
         * Wired to Form.savedResult: true dismisses the panel, and either value clears the saving
         * state.
         */
        void saved(boolean ok);
    }

    /**
     * Lifetime presets in days; while editing, the segmented control has an extra "keep" entry at
     * index 0, so preset i sits at index i + 1.
     */
    private static final int[] DAYS = {7, 14, 30};

    private PlusOrderSheet() { }

    /** Open edit for an existing order, or a new one (pass order=null). */
    static void open(Host host, JsonObject order, JsonObject draft, String focusField) {
        // The order, when given, wins over the draft as the seed; both null opens an empty create
        // form on the buy side.
        new Form(host, order, draft, null, null, null).show(focusField);
    }

    /**
     * Open create with the desired item already chosen. reqSeed carries the
     * conditions; pickedCustom is a custom item definition that rides customs[].
     */
    static void openPicked(Host host, String item, JsonObject reqSeed,
                           JsonObject pickedCustom) {
        // A prefilled item makes the side default to "sell" and the source tag "inv", since there
        // is neither order nor draft here.
        Form form = new Form(host, null, null, item, reqSeed, pickedCustom);
        // a custom pick without a name asks for the name first
        String focus = pickedCustom != null
                && Json.str(pickedCustom, "name", "").isEmpty() ? "name" : null;
        form.show(focus);
    }

    /** Maps a server problem's path and kind to a message. */
    static String problemWords(Context context, String path, String kind, CloudModel.PlusDoc doc) {
        // Null path or kind become empty so the string tests below cannot throw; the tests run in
        // order and the first match wins, for example path "customItems.0.name" with kind "x"
        // gives the name message.
        if (path == null) path = "";
        if (kind == null) kind = "";
        if (path.endsWith(".item") || "item".equals(kind))
            return context.getString(R.string.projects_form_error_item);
        if ("same".equals(kind))
            return context.getString(R.string.projects_form_error_same);
        // An "order" problem means target and limit are on the wrong sides of each other; a path
        // mentioning sell gets the at-least message and any other the at-most one, matching the
        // limit rule checked in save.
        if ("order".equals(kind))
            return context.getString(path.contains("sell")
                    ? R.string.projects_form_error_at_least : R.string.projects_form_error_at_most);
        if (path.contains("customItems") && path.endsWith(".name"))
            return context.getString(R.string.projects_form_error_name);
        return context.getString(R.string.projects_form_error_value);
    }

    private interface Typed { void typed(String value); }

    /** Reactive field - every keystroke feeds the model. */
    private static void watch(EditText field, Typed typed) {
        // Only afterTextChanged forwards anything, so the callback receives the complete field
        // text once per edit rather than partial change ranges.
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { typed.typed(s.toString()); }
        });
    }

    /**
     * Holds the whole state of one open sheet; views are thrown away and rebuilt from these
     * fields, so the fields outlive every redraw.
     */
    private static final class Form {

        final Context c;
        final Host host;
        final JsonObject order;       // null when creating
        final JsonObject draft;
        /**
         * Editing hides the side picker, fixes the item row, offers "keep" for the lifetime and a
         * remove button, and sends only changed keys.
         */
        final boolean editing;
        final CloudModel.PlusDoc doc;
        /**
         * Built from an empty object when there is no doc, so its getters can still be called
         * without a doc.
         */
        final PlusConfig cfg;

        /**
         * After construction this is only "buy" or "sell".
         */
        String side;
        String item;
        /**
         * "money", an empty string while item pay is chosen but no item picked yet, or an item ref
         * that may be "custom:" plus a key.
         */
        String pay;
        /**
         * "each" or "total"; only offered and only sent as chosen when quantity is above 1,
         * otherwise "total" goes out.
         */
        String unit;
        String style;
        String trade;
        /**
         * Zero means keep the current deadline (edit only); any other value is a lifetime in days
         * counted from the moment of saving.
         */
        int days;
        JsonObject req;               // full desired item + conditions
        /**
         * Keys are the bare k values, so a ref "custom:ab12" is looked up as "ab12" by stripping
         * the seven-character prefix.
         */
        final Map<String, JsonObject> newCustom = new LinkedHashMap<>(); // k -> definition

        /**
         * Origin tag copied unchanged into every saved order.
         */
        final String src;
        final String note;

        // view holders
        boolean confirmedFar;
        /**
         * Set when item pay is off but the saved pay was an item; once set it stays, zeroes the
         * first target and limit values and adds an explaining note.
         */
        boolean payForced;
        /**
         * Money is offered in the pay choice unless config pay is "items" and the doc's rules
         * enable item pay; with no doc it is always offered.
         */
        boolean moneyAllowed()   { return !"items".equals(cfg.pay()) || doc == null || !doc.rules.itemPay; }
        boolean money()          { return "money".equals(pay); }
        /**
         * Upper bound for money amounts in save; 100,000,000 applies when there is no doc.
         */
        long maxDeal()           { return doc == null ? 100_000_000L : doc.server.maxDeal; }
        TextView payError;

        CloudUi.Field qty;
        /**
         * Kept across build() so a full rebuild, such as after choosing an item, shows the typed
         * quantity instead of reloading it from order or draft.
         */
        String qtyText;
        Button saveButton;
        /**
         * Blocks a second save while one is pending and decides the save button's label and
         * enabled state when actions() rebuilds the bar.
         */
        boolean saving;
        CloudUi.Field customName;
        CloudUi.Field durability;
        /**
         * Both are recreated on every redrawDynamic; the old instance's current value seeds the
         * new one, so typed amounts survive a redraw.
         */
        PlusAmount target;
        PlusAmount limit;

        final LinearLayout root;
        final LinearLayout body;
        /**
         * Holds every view that depends on quantity, pay or the received item, so those can be
         * redrawn without touching the item and quantity fields in body.
         */
        final LinearLayout dynamic;
        final BottomPanel panel;
        TextView itemError;

        Form(Host host, JsonObject order, JsonObject draft, String prefilled,
             JsonObject seed, JsonObject pickedCustom) {
            this.host = host;
            c = host.context();
            this.order = order;
            this.draft = draft;
            editing = order != null;
            doc = host.doc();
            cfg = new PlusConfig(doc == null ? new JsonObject() : doc.config);

            // The order wins over the draft; when both are null the defaults passed to Json.str
            // apply.
            JsonObject base = order != null ? order : draft;
            side = Json.str(base, "side", prefilled != null ? "sell" : "buy");
            // Any side other than "sell" collapses to "buy".
            if (!"sell".equals(side)) side = "buy";
            item = prefilled != null ? prefilled : Json.str(base, "item");
            String gear = cfg.pay();
            String savedPay = Json.str(base, "pay");
            // With no saved pay, an items-pay config with item pay on starts as "" so the user
            // must pick the pay item; everything else starts as money.
            if (savedPay == null)
                savedPay = "items".equals(gear) && itemPayOn() ? "" : "money";
            pay = savedPay;
            unit = Json.str(base, "unit", "total");
            style = Json.str(base, "style", "balanced");
            // an absent trade key reads as "auto"
            trade = Json.str(base, "trade", "auto");
            // editing keeps the current deadline (0) unless a new lifetime is picked
            days = editing ? 0 : 14;
            // New orders take the server's default lifetime instead of 14 when a doc exists.
            if (doc != null && !editing) days = doc.rules.orderDaysDefault;
            if (draft != null) {
                // The draft's until is an absolute time in seconds; the remaining time is rounded
                // to whole days with a minimum of one, e.g. 224,640 s left is 2.6 days and gives
                // 3, while 3,600 s left rounds to 0 and is raised to 1; an expired draft keeps the
                // default chosen above.
                long left = Json.num(draft, "until", 0L) - host.nowSeconds();
                days = left > 0 ? (int) Math.max(1, Math.round(left / 86_400d)) : days;
            }

            JsonObject reqIn = Json.obj(base, "req");
            // A deep copy, so enchantment and toggle edits change only this form and never the
            // order, draft or seed objects passed in.
            req = reqIn != null ? reqIn.deepCopy()
                    : seed != null ? seed.deepCopy() : emptyReq();
            // ench must be an object because enchantment rows, setLevel and addEnchantment all
            // read and write into it.
            if (!req.has("ench") || !req.get("ench").isJsonObject())
                req.add("ench", new JsonObject());

            // Draft custom items are keyed by their k; one without k lands under "", and a later
            // entry with the same key replaces the earlier one.
            if (draft != null)
                for (JsonObject custom : Json.objects(draft, "customItems"))
                    newCustom.put(Json.str(custom, "k", ""), custom.deepCopy());
            // a just-picked custom item rides the same list
            if (pickedCustom != null) {
                // Put after the draft's entries, so a picked custom item replaces a draft entry
                // with the same key.
                newCustom.put(Json.str(pickedCustom, "k", ""), pickedCustom.deepCopy());
            }

            // The tag comes from the draft first, then the order, then "inv" for a prefilled item,
            // else "form".
            src = draft != null ? Json.str(draft, "src", "text")
                    : order != null ? Json.str(order, "src", "form")
                    : prefilled != null ? "inv" : "form";
            note = draft != null ? Json.str(draft, "note", "")
                    : order != null ? Json.str(order, "note", "") : "";

            ScrollView scroll = new ScrollView(c);
            scroll.setClipToPadding(false);
            root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView title = CloudUi.text(c,
                    c.getString(editing ? R.string.projects_form_edit_title : R.string.projects_form_new_title),
                    17, R.color.projects_bone_100, true);
            title.setTypeface(CloudUi.font(c, R.font.tektur_semibold));
            title.setPadding(CloudUi.dp(c, 24), CloudUi.dp(c, 2), CloudUi.dp(c, 24), CloudUi.dp(c, 6));
            // Heading semantics for accessibility exist only from API 28.
            if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
            root.addView(title);
            body = new LinearLayout(c);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(CloudUi.dp(c, 16), 0, CloudUi.dp(c, 16), CloudUi.dp(c, 8));
            root.addView(body, CloudUi.matchWrap());
            // Not attached yet; build adds dynamic into body right below the quantity field.
            dynamic = new LinearLayout(c);
            dynamic.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The root receives the title here, the body next, and actions() later appends the
            // button bar as its third child.
            panel = host.sheet(BottomPanel.of(c, scroll, 0.92f));
        }

        /**
         * Default conditions for a fresh order: no enchantments, durability as JSON null (so the
         * durability field later starts at 90), not named, not cursed.
         */
        private static JsonObject emptyReq() {
            JsonObject r = new JsonObject();
            r.add("ench", new JsonObject());
            r.add("dur", JsonNull.INSTANCE);
            r.addProperty("named", false);
            r.addProperty("cursed", false);
            return r;
        }

        /**
         * Item pay is offered only when the doc's rules allow it and the config's pay setting is
         * not "money"; without a doc it is off.
         */
        boolean itemPayOn() { return doc != null && doc.rules.itemPay && !"money".equals(cfg.pay()); }

        /** Show the sheet; routes by the entry point's focus target. */
        void show(String focusField) {
            // build runs before show so the fields the focus targets (customName, limit) exist;
            // limit is created inside build through redrawDynamic.
            build();
            panel.show();
            if ("name".equals(focusField) && customName != null) {
                customName.input.requestFocus();
            } else if ("limit".equals(focusField)) {
                limit.field.input.requestFocus();
            } else if ("item".equals(focusField) && !editing) {
                // "item" opens the item search only while creating, since the item is fixed when
                // editing; "pay" always opens the search in pay mode.
                searchItem(false);
            } else if ("pay".equals(focusField)) {
                searchItem(true);
            }
        }

        /** (Re)build the whole sheet; cheap, runs on every relevant change. */
        void build() {
            // Both containers are cleared because build recreates everything, including the
            // dynamic part redrawn below.
            body.removeAllViews();
            dynamic.removeAllViews();

            // The side picker appears only while creating; switching side redraws the dynamic part
            // because the received item, the limit wording and the conditions all follow the side.
            if (!editing) {
                body.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_side)));
                body.addView(CloudUi.segmented(c,
                        new CharSequence[]{c.getString(R.string.projects_form_buy),
                                c.getString(R.string.projects_form_sell)},
                        "sell".equals(side) ? 1 : 0,
                        index -> { side = index == 1 ? "sell" : "buy"; redrawDynamic(); }));
            }

            body.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_item)));
            // While editing the row is fixed (dimmed and not clickable), so the listener can never
            // run in that case; the check repeats the rule.
            body.addView(itemRow(item, v -> {
                if (!editing) searchItem(false);
            }, editing));
            itemError = CloudRowSheet.error(c);
            body.addView(itemError);
            // picking leaves the form; only offered while creating
            if (!editing && host.pickAllowed())
                body.addView(CloudUi.textButton(c, c.getString(R.string.projects_order_pick), v -> {
                    panel.dismiss();
                    host.pickForForm();
                }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            // The failure note and retry appear only when data is missing because loading failed,
            // not while it is still missing for other reasons.
            if (host.data() == null && host.dataFailed()) {
                body.addView(CloudUi.note(c, c.getString(R.string.projects_form_data_failed)));
                body.addView(CloudUi.textButton(c, c.getString(R.string.projects_form_retry),
                        v -> host.retryData()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // name of a new custom item, editable here
            customName = null;
            // Only custom items held in newCustom (typed here, from the draft or just picked) get
            // an editable name; those already in the config do not. "custom:ab12".substring(7)
            // gives "ab12".
            if (item != null && item.startsWith("custom:") && newCustom.containsKey(item.substring(7))) {
                JsonObject custom = newCustom.get(item.substring(7));
                customName = CloudUi.field(c, c.getString(R.string.projects_form_custom_name),
                        Json.str(custom, "name", ""), null,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // The field accepts up to 40 characters, while save requires 1 to 32 code points
                // after trimming.
                customName.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                // The help text depends on whether the definition carries an fp value.
                customName.setHelp(c.getString(Json.str(custom, "fp") == null
                        ? R.string.projects_form_custom_first_sight : R.string.projects_form_custom_known));
                // Writes the trimmed name into the shared definition, so nameOf, the item row
                // after a rebuild and the customs sent on save all see it.
                watch(customName.input, value -> custom.addProperty("name", value.trim()));
                body.addView(customName.view);
            }

            // quantity + per-stack hint
            String qtyStart = qtyText != null ? qtyText
                    : String.valueOf(Json.num(order != null ? order : draft, "qty", 1));
            // The last typed text wins; otherwise the quantity comes from the order, else the
            // draft, with 1 as the default.
            qty = CloudUi.field(c, c.getString(R.string.projects_form_qty), qtyStart, null, InputType.TYPE_CLASS_NUMBER);
            // Four digits caps input at 9999, the same upper bound save enforces.
            qty.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            // Each keystroke clears the error, refreshes the stack hint and redraws the dynamic
            // part, because the unit choice appears only above 1 and the amount fields are rebuilt
            // there.
            watch(qty.input, value -> {
                qtyText = value;
                qty.setError(null);
                stacksHelp();
                redrawDynamic();
            });
            body.addView(qty.view);
            // Sets the hint for the starting quantity, since the watcher fires only on later
            // edits.
            stacksHelp();

            body.addView(dynamic, CloudUi.matchWrap());
            // Runs after dynamic is attached so its first content lands below the quantity field.
            redrawDynamic();

            // Appends or replaces the button bar at the end of root.
            actions();
        }

        void stacksHelp() {
            // Info is looked up on the chosen item even on the sell side, since the quantity
            // counts that item.
            ItemData.ItemInfo info = infoOf(item);
            int count = CloudRowSheet.number(qty.value(), 0);
            // A hint appears only when the count is a whole number of full stacks, e.g. stack 64
            // with 128 gives 2 stacks while 100 or 32 gives none; an unreadable count reads as 0
            // and shows none.
            if (info == null || info.stack <= 1 || count < info.stack || count % info.stack != 0) {
                qty.setHelp(null);
                return;
            }
            int stacks = count / info.stack;
            qty.setHelp(c.getResources().getQuantityString(R.plurals.projects_form_stacks, stacks, stacks));
        }

        void redrawDynamic() {
            dynamic.removeAllViews();
            // An unreadable quantity reads as 1 here, so the unit choice stays hidden until a
            // number above 1 is typed.
            boolean bulk = CloudRowSheet.number(qty.value(), 1) > 1;

            // pay-with choice only when item pay is on
            payError = CloudRowSheet.error(c);
            if (itemPayOn()) {
                dynamic.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_in_return)));
                boolean money = moneyAllowed();
                List<String> allowed = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // The money option, when allowed, is listed first, so index 0 means money only in
                // that case.
                if (money) {
                    allowed.add("money");
                    labels.add(c.getString(R.string.projects_form_money));
                }
                allowed.add("item");
                labels.add(c.getString(R.string.projects_form_pay_item));
                // With money selected the index is 0; otherwise it is the position of "item",
                // which is 0 or 1 depending on whether money is listed.
                int selected = money() ? 0 : allowed.indexOf("item");
                dynamic.addView(CloudUi.segmented(c,
                        labels.toArray(new CharSequence[0]), Math.max(0, selected),
                        index -> {
                            String kind = allowed.get(index);
                            // Entering item pay from money resets pay to "" so an item must be
                            // picked; tapping item while already on item pay keeps the chosen ref.
                            if ("money".equals(kind)) pay = "money";
                            else if (money()) pay = ""; // entering item-pay
                            redrawDynamic();
                        }));
                if (!money()) {
                    dynamic.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_pay_with)));
                    // A tap opens the search in pay mode, and choose() then stores the pick in pay
                    // instead of item.
                    dynamic.addView(itemRow(pay.isEmpty() ? null : pay, v -> searchItem(true), false));
                }
                dynamic.addView(payError);
            } else if (!money()) {
                pay = "money";
                payForced = true;
            }
            if (payForced) dynamic.addView(CloudUi.note(c, c.getString(R.string.projects_form_pay_forced)));

            if (bulk) {
                dynamic.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_unit)));
                dynamic.addView(CloudUi.segmented(c,
                        new CharSequence[]{c.getString(R.string.projects_form_each),
                                c.getString(R.string.projects_form_total)},
                        "each".equals(unit) ? 0 : 1,
                        index -> unit = index == 0 ? "each" : "total"));
            }

            JsonObject now = order != null ? order : draft;
            // The first draw takes the saved amounts, or 0 when pay was forced because those were
            // item counts; later draws carry the previous field's value, with an unreadable entry
            // becoming 0.
            long targetNow = target == null ? (payForced ? 0 : Json.num(now, "target", 0))
                    : target.value() != null ? target.value() : 0;
            long limitNow = limit == null ? (payForced ? 0 : Json.num(now, "limit", 0))
                    : limit.value() != null ? limit.value() : 0;
            // Under item pay the pay item's name joins both labels through the count_of format; an
            // empty pay uses the "choose" cue text as the name.
            String payName = money() ? null : nameOf(pay.isEmpty() ? null : pay);
            String desiredLabel = c.getString(R.string.projects_form_target);
            String payLimit = c.getString("sell".equals(side)
                    ? R.string.projects_form_at_least : R.string.projects_form_at_most);
            if (payName != null) {
                desiredLabel = c.getString(R.string.projects_form_count_of, desiredLabel, payName);
                payLimit = c.getString(R.string.projects_form_count_of, payLimit, payName);
            }
            target = new PlusAmount(c, desiredLabel, targetNow);
            limit = new PlusAmount(c, payLimit, limitNow);
            dynamic.addView(target.field.view);
            dynamic.addView(limit.field.view);
            // The note shows only for money pay when the server has no money label.
            if (money() && (doc == null || doc.server.moneyLabel == null)) {
                dynamic.addView(CloudUi.note(c, c.getString(R.string.projects_form_money_bare)));
            }

            dynamic.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_style)));
            dynamic.addView(CloudUi.segmented(c,
                    new CharSequence[]{c.getString(R.string.projects_plus_style_patient),
                            c.getString(R.string.projects_plus_style_balanced),
                            c.getString(R.string.projects_plus_style_quick)},
                    index(PlusConfig.STYLES, style, 1), index -> style = PlusConfig.STYLES[index]));

            // lifetime: "keep" (edit only) plus the day presets
            dynamic.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_valid)));
            List<String> dayLabels = new ArrayList<>();
            if (editing) dayLabels.add(c.getString(R.string.projects_form_valid_keep));
            for (int value : DAYS)
                dayLabels.add(c.getResources().getQuantityString(
                        R.plurals.projects_form_days, value, value));
            int dayIndex;
            // Examples: editing with days 30 gives index 2 + 1 = 3; editing with days 0 or an
            // off-preset value such as 3 gives 0 ("keep"); creating with 14 gives 1.
            if (editing && days == 0) dayIndex = 0;
            else dayIndex = indexOf(DAYS, days) + (editing ? 1 : 0);
            // a lifetime outside the presets shows "keep" when editing, 14 days otherwise
            if (dayIndex < 0) dayIndex = editing ? 0 : 1;
            dynamic.addView(CloudUi.segmented(c, dayLabels.toArray(new CharSequence[0]), dayIndex,
                    index -> days = editing ? (index == 0 ? 0 : DAYS[index - 1]) : DAYS[index]));

            // The who-trades choice appears only when the server supports bot trades; otherwise
            // trade stays as loaded and orderJson falls back to the order's value.
            if (doc != null && doc.server.botTrades()) {
                dynamic.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_who)));
                dynamic.addView(CloudUi.segmented(c,
                        new CharSequence[]{c.getString(R.string.projects_form_who_bot),
                                c.getString(R.string.projects_form_who_me)},
                        "owner".equals(trade) ? 1 : 0,
                        index -> trade = index == 1 ? "owner" : "auto"));
            }

            // Condition rows go last and depend on the received item chosen above.
            conditions();
        }

        /** Condition rows for the received item, when it has durability or enchantments. */
        void conditions() {
            // Cleared first so save skips the durability check whenever no durability row is
            // shown.
            durability = null;
            // Conditions describe what the user receives: the item when buying, the pay item when
            // selling for items, nothing when selling for money.
            String desired = received();
            if (desired == null) return;
            ItemData.ItemInfo info = infoOf(desired);
            boolean custom = desired.startsWith("custom:");
            boolean weapon = info != null && info.maxDamage > 0;
            // Custom items never get enchantment rows, though they can get a durability row
            // through their base item.
            boolean enchantable = !custom && info != null && host.data() != null
                    && !host.data().enchantmentsFor(info).isEmpty();
            if (!weapon && !enchantable) return;

            dynamic.addView(CloudUi.section(c,
                    c.getString(R.string.projects_form_conditions, nameOf(desired))));
            if (weapon) {
                // A missing or null stored durability prefills 90.
                Long oldDurability = Json.numOrNull(req, "dur");
                CloudUi.Field field = CloudUi.field(c, c.getString(R.string.projects_form_durability),
                        String.valueOf(oldDurability == null ? 90 : oldDurability), null, InputType.TYPE_CLASS_NUMBER);
                field.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                dynamic.addView(field.unit("%").view);
                watch(field.input, value -> {
                    int number = CloudRowSheet.number(value, -1);
                    // Only values from 0 to 100 are written into req; anything else is left for
                    // save to reject with an error.
                    if (number >= 0 && number <= 100) req.addProperty("dur", number);
                    field.setError(null);
                });
                durability = field;
            }
            if (enchantable) {
                dynamic.addView(CloudRowSheet.label(c, c.getString(R.string.projects_form_enchantments)));
                JsonObject current = Json.obj(req, "ench");
                if (current != null)
                    for (Map.Entry<String, JsonElement> entry : new ArrayList<>(current.entrySet()))
                        dynamic.addView(enchRow(entry.getKey(), PlusWords.level(entry.getValue())));
                // The add button disappears once eight enchantments are set.
                if (current == null || current.size() < 8)
                    dynamic.addView(CloudUi.textButton(c, c.getString(R.string.projects_form_add_enchantment),
                            v -> addEnchantment(info)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout toggles = CloudUi.group(c);
            toggles.addView(CloudUi.toggle(c, c.getString(R.string.projects_form_named),
                    Json.bool(req, "named", false), on -> req.addProperty("named", on)));
            toggles.addView(CloudUi.textDivider(c));
            toggles.addView(CloudUi.toggle(c, c.getString(R.string.projects_form_cursed),
                    Json.bool(req, "cursed", false), on -> req.addProperty("cursed", on)));
            LinearLayout.LayoutParams lp = CloudUi.matchWrap();
            lp.topMargin = CloudUi.dp(c, 10);
            dynamic.addView(toggles, lp);
        }

        /** One enchantment row: name, level stepper, remove. */
        View enchRow(String id, int value) {
            ItemData data = host.data();
            ItemData.EnchantmentInfo info = data == null ? null : data.enchantmentInfo(id);
            // The highest level comes from item data, defaults to 10 when the enchantment is
            // unknown and is at least 1; with a maximum of 1 there is no stepper and no level
            // text.
            int canon = info == null ? 10 : Math.max(1, info.maxLevel);
            String name = data == null ? id : data.enchantmentName(id, host.lang());
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(CloudUi.dp(c, 48));
            row.setPadding(CloudUi.dp(c, 8), 0, 0, 0);
            row.addView(CloudUi.text(c, name + (canon > 1 ? " " + ItemData.levelText(value) : ""),
                    15, R.color.projects_bone_100, false), CloudUi.weight(1));
            if (canon > 1) {
                Button minus = CloudUi.button(c, "\u2212", false,
                        v -> setLevel(id, Math.max(1, value - 1)));
                minus.setContentDescription(c.getString(R.string.projects_form_level_down, name));
                minus.setEnabled(value > 1);
                row.addView(minus, new LinearLayout.LayoutParams(CloudUi.dp(c, 48), CloudUi.dp(c, 44)));
                Button plus = CloudUi.button(c, "+", false,
                        v -> setLevel(id, Math.min(canon, value + 1)));
                plus.setContentDescription(c.getString(R.string.projects_form_level_up, name));
                plus.setEnabled(value < canon);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CloudUi.dp(c, 48), CloudUi.dp(c, 44));
                lp.setMarginStart(CloudUi.dp(c, 6));
                row.addView(plus, lp);
            }
            // Removal edits req directly and redraws, which also brings back the add button if the
            // count drops below eight.
            Button remove = CloudUi.textButton(c, "\u00d7", v -> {
                JsonObject current = Json.obj(req, "ench");
                if (current != null) current.remove(id);
                redrawDynamic();
            });
            remove.setTextColor(CloudUi.color(c, R.color.projects_ash_300));
            remove.setContentDescription(c.getString(R.string.projects_form_remove_enchantment, name));
            row.addView(remove);
            return row;
        }

        void setLevel(String id, int value) {
            JsonObject current = Json.obj(req, "ench");
            // Does nothing when req has no ench object.
            if (current == null) return;
            current.addProperty(id, value);
            redrawDynamic();
        }

        void addEnchantment(ItemData.ItemInfo info) {
            ItemData data = host.data();
            if (data == null || info == null) return;
            JsonObject current = Json.obj(req, "ench");
            List<ItemData.EnchantmentInfo> available = new ArrayList<>();
            // Candidates leave out curses, enchantments already present and any that cannot
            // combine with one already present.
            for (ItemData.EnchantmentInfo candidate : data.searchEnchantments(null, host.lang(), info, -1)) {
                if (candidate.curse || (current != null && current.has(candidate.id)))
                    continue;
                boolean compatible = true;
                if (current != null)
                    for (Map.Entry<String, JsonElement> existing : current.entrySet())
                        if (!data.canCombine(candidate.id, existing.getKey())) {
                            compatible = false;
                            break;
                        }
                if (compatible) available.add(candidate);
            }

            LinearLayout list = new LinearLayout(c);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(CloudUi.dp(c, 16), 0, CloudUi.dp(c, 16), CloudUi.dp(c, 12));
            TextView heading = CloudUi.text(c, c.getString(R.string.projects_form_add_enchantment),
                    17, R.color.projects_bone_100, true);
            heading.setTypeface(CloudUi.font(c, R.font.tektur_semibold));
            heading.setPadding(CloudUi.dp(c, 8), 0, CloudUi.dp(c, 8), CloudUi.dp(c, 6));
            list.addView(heading);
            ScrollView scroll = new ScrollView(c);
            LinearLayout rows = new LinearLayout(c);
            rows.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(rows);
            list.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            BottomPanel picker = host.sheet(BottomPanel.of(c, list, 0.80f));
            for (ItemData.EnchantmentInfo candidate : available) {
                TextView row = CloudUi.text(c, data.enchantmentName(candidate.id, host.lang()),
                        15.5f, R.color.projects_bone_100, false);
                row.setMinHeight(CloudUi.dp(c, 48));
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(CloudUi.dp(c, 8), 0, CloudUi.dp(c, 8), 0);
                row.setBackgroundResource(R.drawable.projects_row_ripple);
                row.setClickable(true);
                row.setFocusable(true);
                row.setOnClickListener(v -> {
                    Haptics.tick(v);
                    // A new enchantment starts at level 1, then the form redraws to show its row.
                    if (current != null) current.addProperty(candidate.id, 1);
                    picker.dismiss();
                    redrawDynamic();
                });
                Press.attach(row, Press.Style.ROW);
                rows.addView(row, CloudUi.matchWrap());
            }
            picker.show();
        }

        /** Item info for a ref; custom items resolve through their base. */
        ItemData.ItemInfo infoOf(String desired) {
            ItemData data = host.data();
            if (data == null || desired == null) return null;
            // A custom item takes its info from its base; no recorded base gives null, which hides
            // condition rows that need info.
            if (desired.startsWith("custom:")) {
                String base = baseOf(desired);
                return base == null ? null : data.itemInfo(base);
            }
            return data.itemInfo(desired);
        }

        /**
         * Examples: buying X gives X; selling for money gives null; selling with item pay not yet
         * picked gives null.
         */
        String received() { return "buy".equals(side) ? item : (money() ? null : (pay.isEmpty() ? null : pay)); }
        String nameOf(String ref) {
            // A missing ref shows the search button's text, which serves as the empty-row cue.
            if (ref == null || ref.isEmpty()) return c.getString(R.string.projects_form_search_button);
            if (ref.startsWith("custom:")) {
                JsonObject custom = newCustom.get(ref.substring(7));
                // Only custom items held in this form resolve here; an empty name shows the
                // unnamed label, and config custom items fall through to the host.
                if (custom != null) {
                    String name = Json.str(custom, "name", "");
                    return name.isEmpty() ? c.getString(R.string.projects_items_unnamed) : name;
                }
            }
            return host.name(ref);
        }
        String baseOf(String ref) {
            if (ref == null || !ref.startsWith("custom:")) return null;
            String key = ref.substring(7);
            JsonObject custom = newCustom.get(key);
            // Local definitions are checked before the config's recorded custom items.
            if (custom != null) return Json.str(custom, "base");
            JsonObject recorded = cfg.customItem(key);
            return recorded == null ? null : Json.str(recorded, "base");
        }

        /**
         * The shared item row: card well + item art + name, or a quiet
         * "choose" cue when empty. Used for both slots so they read as the
         * same kind of control.
         */
        View itemRow(String ref, View.OnClickListener listener, boolean fixed) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.projects_input);
            row.setMinimumHeight(CloudUi.dp(c, 56));
            row.setPadding(CloudUi.dp(c, 10), CloudUi.dp(c, 6), CloudUi.dp(c, 12), CloudUi.dp(c, 6));
            // A null ref draws the tile for an empty string.
            row.addView(CloudItemArt.tile(c, ref == null ? "" : ref, baseOf(ref), 36),
                    new LinearLayout.LayoutParams(CloudUi.dp(c, 36), CloudUi.dp(c, 36)));
            String name = nameOf(ref);
            TextView label = CloudUi.text(c, name, 16,
                    ref == null ? R.color.projects_ash_400 : R.color.projects_bone_100, ref != null);
            LinearLayout.LayoutParams lp = CloudUi.weight(1);
            lp.setMarginStart(CloudUi.dp(c, 12));
            row.addView(label, lp);
            // A fixed row dims to 0.8 and gets no listener or press effect.
            if (!fixed) {
                row.setClickable(true);
                row.setFocusable(true);
                row.setOnClickListener(listener);
                Press.attach(row, Press.Style.ROW);
            } else row.setAlpha(0.8f);
            // The description joins the item label with the shown name, so an empty row is read
            // with the choose cue.
            row.setContentDescription(c.getString(R.string.projects_form_item) + ", " + name);
            LinearLayout.LayoutParams whole = CloudUi.matchWrap();
            whole.leftMargin = CloudUi.dp(c, 8);
            whole.rightMargin = CloudUi.dp(c, 8);
            row.setLayoutParams(whole);
            return row;
        }

        /** Catalog + this server's custom items in one search. */
        void searchItem(boolean forPay) {
            ItemData data = host.data();
            String lang = host.lang();
            LinearLayout panelContent = new LinearLayout(c);
            panelContent.setOrientation(LinearLayout.VERTICAL);
            panelContent.setPadding(CloudUi.dp(c, 16), 0, CloudUi.dp(c, 16), CloudUi.dp(c, 12));
            TextView title = CloudUi.text(c, c.getString(forPay
                            ? R.string.projects_form_pay_with : R.string.projects_form_item),
                    17, R.color.projects_bone_100, true);
            title.setTypeface(CloudUi.font(c, R.font.tektur_semibold));
            title.setPadding(CloudUi.dp(c, 8), 0, CloudUi.dp(c, 8), CloudUi.dp(c, 4));
            panelContent.addView(title);
            EditText query = new EditText(c);
            query.setBackgroundResource(R.drawable.projects_input);
            query.setHint(c.getString(R.string.projects_form_search));
            query.setHintTextColor(CloudUi.color(c, R.color.projects_ash_400));
            query.setTextColor(CloudUi.color(c, R.color.projects_bone_100));
            query.setTypeface(CloudUi.font(c, R.font.figtree_regular));
            query.setSingleLine(true);
            query.setMinHeight(CloudUi.dp(c, 48));
            query.setPadding(CloudUi.dp(c, 14), 0, CloudUi.dp(c, 14), 0);
            query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            LinearLayout.LayoutParams qp = CloudUi.matchWrap();
            qp.topMargin = CloudUi.dp(c, 6);
            qp.bottomMargin = CloudUi.dp(c, 6);
            panelContent.addView(query, qp);
            ScrollView scroll = new ScrollView(c);
            LinearLayout results = new LinearLayout(c);
            results.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(results);
            panelContent.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CloudUi.dp(c, 380)));
            BottomPanel picker = host.sheet(BottomPanel.of(c, panelContent, 0.88f));

            List<ItemData.Extra> catalog = new ArrayList<>();
            // Config custom items with a key and a non-empty name join the catalog as "custom:"
            // plus the key.
            for (JsonObject custom : cfg.customItems()) {
                String key = Json.str(custom, "k");
                String name = Json.str(custom, "name", "");
                if (key != null && !name.isEmpty())
                    catalog.add(new ItemData.Extra("custom:" + key, Collections.singletonList(name)));
            }
            boolean allowCustom = doc == null || doc.rules.customItems;
            // Rebuilds the whole result list from the current query text; it runs once at open and
            // then on every keystroke.
            Runnable refresh = () -> {
                results.removeAllViews();
                String needle = query.getText().toString().trim();
                // Without item data the retry note is shown and the search still runs over the
                // custom catalog.
                if (data == null) {
                    results.addView(CloudUi.note(c, c.getString(R.string.projects_form_data_failed)));
                    results.addView(CloudUi.textButton(c,
                            c.getString(R.string.projects_form_retry),
                            v -> { picker.dismiss(); host.retryData(); }),
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // hard cap - the list is a picker, not a directory browser
                List<ItemData.Hit> hits = ItemData.searchItems(data, needle, lang, catalog, 60, false);
                for (ItemData.Hit hit : hits) {
                    // Catalog hits show the English or the other stored name by language; hits
                    // without item info go through nameOf.
                    String entryName = hit.item != null ? ("en".equals(lang) ? hit.item.names.en
                            : hit.item.names.tr) : nameOf(hit.ref);
                    String hint = hit.item != null && data != null ? data.nameHint(hit.item, lang) : null;
                    results.addView(hitRow(hit.ref, entryName, hint, v -> {
                        Haptics.tick(v);
                        choose(hit.ref, forPay);
                        picker.dismiss();
                    }));
                }
                // the typed text can become a new custom item
                if (!needle.isEmpty() && allowCustom) {
                    // The typed text, shortened by cutName, is offered as a new custom item unless
                    // nothing remains after shortening.
                    String cut = OrderDraft.cutName(needle);
                    if (!cut.isEmpty())
                        results.addView(hitRow(null,
                                c.getString(R.string.projects_form_custom_typed, cut),
                                c.getString(R.string.projects_form_custom_first_sight),
                                v -> {
                                    Haptics.tick(v);
                                    chooseTyped(cut, forPay);
                                    picker.dismiss();
                                }));
                }
                // The no-match note is inserted at the top, above the retry note and the
                // typed-custom row, and only when item data loaded.
                if (hits.isEmpty() && !needle.isEmpty() && data != null)
                    results.addView(CloudUi.note(c, c.getString(R.string.projects_form_no_match)), 0);
            };
            watch(query, value -> refresh.run());
            refresh.run();
            picker.show();
            // Focus goes to the query once the picker is showing.
            query.requestFocus();
        }

        /** One search result; {@code ref} null = the custom-name row. */
        View hitRow(String ref, String name, String hint, View.OnClickListener listener) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(CloudUi.dp(c, 52));
            row.setPadding(CloudUi.dp(c, 6), CloudUi.dp(c, 4), CloudUi.dp(c, 8), CloudUi.dp(c, 4));
            row.setBackgroundResource(R.drawable.projects_row_ripple);
            row.setClickable(true);
            row.setFocusable(true);
            // The typed-custom row (null ref) shows the tile for "custom:new"; baseOf(null) is
            // null.
            row.addView(CloudItemArt.tile(c, ref == null ? "custom:new" : ref, baseOf(ref), 32),
                    new LinearLayout.LayoutParams(CloudUi.dp(c, 32), CloudUi.dp(c, 32)));
            LinearLayout column = new LinearLayout(c);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(CloudUi.text(c, name, 15, R.color.projects_bone_100, false));
            if (hint != null)
                column.addView(CloudUi.text(c, hint, 12.5f, R.color.projects_ash_400, false));
            LinearLayout.LayoutParams textLp = CloudUi.weight(1);
            textLp.setMarginStart(CloudUi.dp(c, 12));
            row.addView(column, textLp);
            row.setOnClickListener(listener);
            Press.attach(row, Press.Style.ROW);
            row.setLayoutParams(CloudUi.matchWrap());
            return row;
        }

        void choose(String ref, boolean forPay) {
            // A full build follows because the item drives the custom name row, the stack hint and
            // the conditions; qtyText keeps the typed quantity.
            if (forPay) pay = ref; else { item = ref; }
            build();
        }

        void chooseTyped(String name, boolean forPay) {
            Set<String> used = new HashSet<>(newCustom.keySet());
            // The new key is drawn against the keys already in newCustom so a local definition is
            // never overwritten.
            String key = cfg.newCustomKey(new Random(), used);
            JsonObject custom = new JsonObject();
            custom.addProperty("k", key);
            custom.addProperty("name", name);
            // base, fp and look start as JSON null; from records that the item came from typed
            // text.
            custom.add("base", JsonNull.INSTANCE);
            custom.add("fp", JsonNull.INSTANCE);
            custom.add("look", JsonNull.INSTANCE);
            custom.addProperty("from", "text");
            newCustom.put(key, custom);
            // The new ref is stored in pay or item exactly as choose() does, followed by a full
            // rebuild.
            if (forPay) pay = "custom:" + key;
            else { item = "custom:" + key; }
            build();
        }

        void actions() {
            LinearLayout bar = new LinearLayout(c);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(CloudUi.dp(c, 12), CloudUi.dp(c, 8), CloudUi.dp(c, 16), CloudUi.dp(c, 16));
            if (editing) {
                // Only editing offers removal; the panel closes before the host removes the order.
                Button remove = CloudUi.textButton(c, c.getString(R.string.projects_order_remove),
                        v -> { panel.dismiss(); host.removeOrder(v, order); });
                remove.setTextColor(CloudUi.color(c, R.color.projects_flare_400));
                bar.addView(remove);
            }
            View spacer = new View(c);
            bar.addView(spacer, CloudUi.weight(1));
            Button discard = CloudUi.textButton(c, c.getString(R.string.projects_card_discard), v -> panel.dismiss());
            discard.setTextColor(CloudUi.color(c, R.color.projects_ash_300));
            bar.addView(discard);
            // The label and enabled state follow saving, so a rebuild during a save keeps the
            // button locked.
            Button save = CloudUi.button(c, c.getString(saving
                    ? R.string.projects_cloud_settings_saving : R.string.projects_card_save),
                    true, this::save);
            save.setMinWidth(CloudUi.dp(c, 120));
            save.setEnabled(!saving);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            sp.setMarginStart(CloudUi.dp(c, 8));
            bar.addView(save, sp);
            saveButton = save;
            // Root holds the title at 0, the body at 1 and the bar at 2, so dropping child 2
            // replaces the previous bar instead of stacking a second one.
            if (root.getChildCount() > 2) root.removeViewAt(2);
            root.addView(bar, CloudUi.matchWrap());
        }

        void setSaving(boolean value) {
            saving = value;
            // Before actions() has run only the flag is set.
            if (saveButton == null) return;
            saveButton.setEnabled(!saving);
            saveButton.setText(saving
                    ? R.string.projects_cloud_settings_saving : R.string.projects_card_save);
        }

        void sent(View anchor, boolean accepted) {
            // An accepted send waits for savedResult; a refused one unlocks save, buzzes and shows
            // the busy toast while the form stays open.
            if (accepted) return;
            setSaving(false);
            Haptics.reject(anchor);
            SocialUi.toast(c, c.getString(R.string.projects_order_busy));
        }

        void savedResult(boolean ok) {
            setSaving(false);
            // A failed save leaves the form open with save enabled again.
            if (ok) panel.dismiss();
        }

        /** Validate the form, then send the new order or the changed keys. */
        void save(View anchor) {
            // A second tap while a save is pending is ignored.
            if (saving) return;
            // Every check runs and marks its own field, so all errors show at once instead of only
            // the first.
            itemError.setVisibility(View.GONE);
            payError.setVisibility(View.GONE);
            boolean valid = true;

            if (item == null || item.isEmpty()) {
                CloudRowSheet.show(itemError, c.getString(R.string.projects_form_error_item));
                valid = false;
            }
            if (customName != null) {
                String value = customName.value().trim();
                // Code points are counted so a character outside the BMP counts as one; the
                // trimmed name must be 1 to 32 long.
                int typed = value.codePointCount(0, value.length());
                // A non-null result picks the error: "form" gets the form message, any other kind
                // the link message.
                String persona = PlusText.checkPersona("intro", value);
                if (typed < 1 || typed > 32) {
                    customName.setError(c.getString(R.string.projects_form_error_name));
                    valid = false;
                } else if (persona != null) {
                    customName.setError(c.getString("form".equals(persona)
                            ? R.string.projects_form_error_name_form
                            : R.string.projects_form_error_name_link));
                    valid = false;
                }
            }
            // Item pay needs a chosen pay item, and it must differ from the item being traded.
            if (!money() && pay.isEmpty()) {
                CloudRowSheet.show(payError, c.getString(R.string.projects_form_error_item));
                valid = false;
            } else if (!money() && pay.equals(item)) {
                CloudRowSheet.show(payError, c.getString(R.string.projects_form_error_same));
                valid = false;
            }
            int quantity = CloudRowSheet.number(qty.value(), 0);
            if (quantity < 1 || quantity > 9999) {
                qty.setError(c.getString(R.string.projects_form_error_value));
                valid = false;
            }
            // Money amounts are capped by the server's maximum deal; item-pay amounts are counts
            // capped at 9999.
            long max = money() ? maxDeal() : 9999;
            Long targetValue = target.value();
            Long limitValue = limit.value();
            if (targetValue == null) {
                // A null value gets the amount message when the field reports unreadable text,
                // otherwise the price message.
                target.field.setError(c.getString(target.unreadable()
                        ? R.string.projects_form_error_amount : R.string.projects_form_error_price));
                valid = false;
            } else if (targetValue < 1 || targetValue > max) {
                target.field.setError(c.getString(R.string.projects_form_error_value));
                valid = false;
            }
            if (limitValue == null) {
                limit.field.setError(c.getString(limit.unreadable()
                        ? R.string.projects_form_error_amount : R.string.projects_form_error_price));
                valid = false;
            } else if (limitValue < 1 || limitValue > max) {
                limit.field.setError(c.getString(R.string.projects_form_error_value));
                valid = false;
            } else if (targetValue != null) {
                // A sell limit must not exceed the target and a buy limit must not fall below it,
                // e.g. buying with target 100 and limit 80 fails with the at-most message.
                boolean bad = "sell".equals(side) ? limitValue > targetValue : limitValue < targetValue;
                if (bad) {
                    limit.field.setError(c.getString("sell".equals(side)
                            ? R.string.projects_form_error_at_least : R.string.projects_form_error_at_most));
                    valid = false;
                }
            }
            Integer durabilityValue = null;
            if (durability != null) {
                int number = CloudRowSheet.number(durability.value(), -1);
                if (number < 0 || number > 100) {
                    durability.setError(c.getString(R.string.projects_form_error_value));
                    valid = false;
                } else durabilityValue = number;
            }
            // A new order is refused when the count of active orders already reaches the server's
            // cap.
            if (!editing && doc != null && activeCount() >= doc.rules.orderMax) {
                CloudRowSheet.show(itemError, c.getString(R.string.projects_form_error_active));
                valid = false;
            }

            if (!valid) {
                Haptics.reject(anchor);
                return;
            }
            // ask once before a buy limit over ten times the target
            if ("buy".equals(side) && limitValue > targetValue * 10L && !confirmedFar) {
                new AlertDialog.Builder(c)
                        .setMessage(c.getString(R.string.projects_plus_row_ten_times))
                        .setPositiveButton(R.string.projects_plus_row_ten_times_yes, (dialog, which) -> {
                            confirmedFar = true;
                            save(anchor);
                        })
                        .setNegativeButton(R.string.projects_cloud_discard_keep, null).show();
                return;
            }

            JsonObject proposed = orderJson(quantity, targetValue, limitValue, durabilityValue);
            if (editing) {
                // With nothing changed the panel just closes and nothing is sent.
                JsonObject delta = changed(proposed);
                if (delta.size() == 0) {
                    panel.dismiss();
                    return;
                }
                setSaving(true);
                // A missing order id is sent as an empty string.
                boolean sentChange = host.saveChange(anchor, Json.str(order, "id", ""), delta,
                        this::savedResult);
                sent(anchor, sentChange);
                return;
            }

            JsonArray customs = new JsonArray();
            // Only custom items the order refers to, as item or as pay, are sent, each as a copy
            // without its "at" key.
            for (JsonObject custom : newCustom.values()) {
                String ref = "custom:" + Json.str(custom, "k", "");
                if (ref.equals(item) || ref.equals(pay)) {
                    JsonObject forward = custom.deepCopy();
                    forward.remove("at");
                    customs.add(forward);
                }
            }
            setSaving(true);
            // The flag tells the host whether this order came from a draft.
            boolean sentNew = host.saveNew(anchor, proposed, customs, draft != null, this::savedResult);
            sent(anchor, sentNew);
        }

        int activeCount() {
            int active = 0;
            long now = host.nowSeconds();
            for (JsonObject order : cfg.orders()) {
                // Orders switched off or with until at or before now are skipped; a missing until
                // reads as 0, so such orders count as expired.
                if (!Json.bool(order, "on", true) || Json.num(order, "until", 0) <= now) continue;
                PlusModel.OrderView view = doc == null ? null
                        : doc.orders.get(Json.str(order, "id", ""));
                // An order counts as filled, and so inactive, when the doc reports at least its
                // quantity received.
                if (view != null && view.got >= Json.num(order, "qty", 1)) continue;
                active++;
            }
            return active;
        }

        /** The shared order contract - the same object create sends and edit diffs. */
        JsonObject orderJson(int quantity, long targetValue, long limitValue, Integer durabilityOverride) {
            JsonObject value = new JsonObject();
            // An edited order keeps its on flag; a new one starts on.
            value.addProperty("on", order == null || Json.bool(order, "on", true));
            value.addProperty("side", side);
            value.addProperty("item", item);
            value.addProperty("qty", quantity);
            String desired = received();
            // Selling for money receives no item, so req is sent as JSON null.
            if (desired == null) {
                value.add("req", JsonNull.INSTANCE);
            } else {
                JsonObject conditions = new JsonObject();
                JsonObject current = Json.obj(req, "ench");
                // The stored enchantments are passed through fittingEnch together with the
                // received item and item data before being sent.
                conditions.add("ench", OrderDraft.fittingEnch(current == null
                        ? new JsonObject() : current, desired, host.data()));
                ItemData.ItemInfo info = infoOf(desired);
                boolean weapon = info != null && info.maxDamage > 0;
                // a known item without durability always sends 0
                conditions.addProperty("dur", durabilityOverride != null ? (long) durabilityOverride
                        : weapon ? 90L : Json.num(req, "dur", 0));
                if (info != null && !weapon) conditions.addProperty("dur", 0);
                conditions.addProperty("named", Json.bool(req, "named", false));
                conditions.addProperty("cursed", Json.bool(req, "cursed", false));
                value.add("req", conditions);
            }
            value.addProperty("pay", money() ? "money" : pay);
            // A single item always sends "total" whatever unit was last chosen.
            value.addProperty("unit", quantity > 1 ? unit : "total");
            value.addProperty("target", targetValue);
            value.addProperty("limit", limitValue);
            value.addProperty("style", style);
            // Without bot trades the order's existing trade, or "auto", is sent.
            value.addProperty("trade", doc != null && doc.server.botTrades() ? trade : Json.str(order, "trade", "auto"));
            // A picked lifetime counts from now, e.g. 7 days adds 604,800 s; "keep" (0) sends the
            // order's until, or now plus 14 days if it has none.
            value.addProperty("until", days > 0 ? host.nowSeconds() + (long) days * 86400
                    : Json.num(order, "until", host.nowSeconds() + 14 * 86400L));
            value.addProperty("note", note);
            value.addProperty("src", src);
            return value;
        }

        /** The keys that differ from the saved order. */
        JsonObject changed(JsonObject next) {
            JsonObject delta = new JsonObject();
            // Only these keys are compared; side, item, on, note and src are never sent as
            // changes. e.g. target 100 changed to 120 gives {"target":120}.
            for (String key : new String[]{"qty", "req", "pay", "unit", "target", "limit", "style", "trade"}) {
                JsonElement before = order == null ? null : order.get(key);
                JsonElement after = next.get(key);
                // Keys absent from the saved order count as changed; JsonElement equals compares
                // structure, so an identical req is left out.
                if (after != null && (before == null || !before.equals(after)))
                    delta.add(key, after.deepCopy());
            }
            // only a picked lifetime is sent; "keep" leaves the deadline alone
            if (days > 0) delta.add("until", next.get("until"));
            return delta;
        }

        /**
         * Linear search returning the fallback when the value is missing or unknown.
         */
        private static int index(String[] values, String value, int fallback) {
            for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
            return fallback;
        }

        /**
         * Returns -1 when the value is not one of the presets, which callers map to a default
         * index.
         */
        private static int indexOf(int[] values, int value) {
            for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
            return -1;
        }
    }
}
