/*
 * Turns raw order and audit data into localized display strings for the orders tool. Status, tag,
 * reason and audit codes each map to string resources through a Context. auditLine is the largest
 * path: it resolves item ids through a caller-supplied Namer and builds price and deal phrases
 * with price, deal and money. It then picks a line by the entry's kind, and auditIcon gives a
 * drawable and color for many of the same kinds. Unknown non-null codes fall back to a generic
 * string, and no method keeps state between calls.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;

import com.google.gson.JsonElement;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusModel;

/**
 * Words for the orders tool: order status, prices, tag errors and the lines of
 * the audit block. Stateless helpers.
 */
final class PlusWords {

    /** Item id -> display name. */
    interface Namer {
        /**
         * Called for each item id that reaches a line, including the price item when a price is
         * paid in an item rather than money.
         */
        String name(String itemId);
    }

    private PlusWords() {}

    /** True if the element is a JSON number. */
    static boolean isNumber(JsonElement el) {
        // Null-safe: null, JSON null, objects, arrays and string primitives such as "5" all return
        // false.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber();
    }

    /** A level, clamped into 1..255; anything that is not a number reads as 1. */
    static int level(JsonElement el) {
        if (!isNumber(el)) return 1;
        // getAsLong truncates fractions, and the clamp runs on the long before the cast, so large
        // values cannot wrap. For example 2.9 gives 2, 0 and -5 give 1, and 300 gives 255.
        long v = el.getAsLong();
        if (v < 1) return 1;
        if (v > 255) return 255;
        return (int) v;
    }

    /** The status line for an order; sell orders get their own wording where it differs. */
    static String status(Context ctx, String status, String kind) {
        // Only an exact "sell" counts as a sell order; null or any other kind gets the buy
        // wording.
        boolean sell = "sell".equals(kind);
        // status must not be null, because switching on a null String throws NullPointerException.
        switch (status) {
            case "waiting_ok":
                return ctx.getString(R.string.projects_order_status_waiting_ok);
            case "haggling":
                return ctx.getString(R.string.projects_order_status_haggling);
            case "trading":
                return ctx.getString(R.string.projects_order_status_trading);
            case "your_trade":
                return ctx.getString(R.string.projects_order_status_your_trade);
            case "paused":
                return ctx.getString(R.string.projects_order_status_paused);
            case "done":
                return ctx.getString(R.string.projects_order_status_done);
            case "expired":
                return ctx.getString(R.string.projects_order_status_expired);
            case "side_off":
                return ctx.getString(sell ? R.string.projects_order_status_sell_off
                        : R.string.projects_order_status_buy_off);
            // Any unrecognised status code also reads as "looking", split by buy or sell.
            case "looking":
            default:
                return ctx.getString(sell ? R.string.projects_order_status_looking_sell
                        : R.string.projects_order_status_looking);
        }
    }

    /** Whether the order is waiting on the player. */
    static boolean waitsForPlayer(String status) {
        // Constant-first equals makes this and finished null-safe, so a null status is neither.
        return "waiting_ok".equals(status) || "your_trade".equals(status);
    }

    /** True once the order is done or expired. */
    static boolean finished(String status) {
        return "done".equals(status) || "expired".equals(status);
    }

    // ── pricing ──────────────────────────────────────────────────────────────

    /** A money amount, followed by the server's currency label when one is set. */
    static String money(Context ctx, long amount, PlusModel.Server sv) {
        String word = CloudWords.money(ctx, amount);
        // The no-break space keeps the amount and the label together when text wraps. The label
        // comes from moneyLabel.in for the language CloudWords.lang reports.
        if (sv != null && sv.moneyLabel != null) word += "\u00a0" + sv.moneyLabel.in(CloudWords.lang(ctx));
        return word;
    }

    /**
     * The price word: money, or a quantity of the item the price is paid in.
     */
    static String price(Context ctx, long amount, String priceItem, PlusModel.Server sv, Namer names) {
        // A null priceItem or the literal "money" means currency. Any other value is treated as an
        // item id and named through names, so names must be non-null then. For example, amount 50
        // with priceItem "gem" becomes CloudWords.qtyItem(ctx, 50, names.name("gem")).
        if (priceItem == null || "money".equals(priceItem)) {
            return money(ctx, amount, sv);
        }
        return CloudWords.qtyItem(ctx, amount, names.name(priceItem));
    }

    /**
     * The deal as one phrase: the goods and their price.
     */
    static String deal(Context ctx, long qty, String item, long price, String priceItem,
                       PlusModel.Server sv, Namer names) {
        // The goods phrase and the price phrase fill the two arguments of the deal_line resource.
        // names is called for the item and again for an item-priced payment.
        String goods = CloudWords.goods(ctx, qty, names.name(item));
        return ctx.getString(R.string.projects_cloud_notice_deal_line, goods,
                price(ctx, price, priceItem, sv, names));
    }

    // ── the audit block ──────────────────────────────────────────────────────

    /** Why a tag was refused. */
    static String tagProblem(Context ctx, String code) {
        // A null code and any unknown code both give the generic words message.
        if (code == null) return ctx.getString(R.string.projects_tag_error_words);
        switch (code) {
            case "staff": return ctx.getString(R.string.projects_tag_error_staff);
            case "length": return ctx.getString(R.string.projects_tag_error_length, 16);
            case "empty": return ctx.getString(R.string.projects_tag_error_empty);
            // All of these codes share one contact message.
            case "link": case "iban": case "platform": case "phone": case "email":
            case "tckn": case "card": return ctx.getString(R.string.projects_tag_error_contact);
            case "name": return ctx.getString(R.string.projects_tag_error_name);
            case "form": return ctx.getString(R.string.projects_tag_error_form);
            default: return ctx.getString(R.string.projects_tag_error_words);
        }
    }

    /** Words for a reason code. */
    static String reason(Context ctx, String code) {
        // A null code and any unknown code both give the generic "other" reason. trade_fail,
        // refuse, gate, cancel and paused lines all pass their r code through here.
        if (code == null) return ctx.getString(R.string.projects_audit_r_other);
        switch (code) {
            case "gate": return ctx.getString(R.string.projects_audit_r_gate);
            case "far": return ctx.getString(R.string.projects_audit_r_far);
            case "busy": return ctx.getString(R.string.projects_audit_r_busy);
            case "rules": return ctx.getString(R.string.projects_audit_r_rules);
            case "limit": return ctx.getString(R.string.projects_audit_r_limit);
            case "timeout": return ctx.getString(R.string.projects_audit_r_timeout);
            case "blocked": return ctx.getString(R.string.projects_audit_r_blocked);
            case "side_off": return ctx.getString(R.string.projects_audit_r_side_off);
            case "not_looking": return ctx.getString(R.string.projects_audit_r_not_looking);
            case "hours": return ctx.getString(R.string.projects_audit_r_hours);
            case "owner": return ctx.getString(R.string.projects_audit_r_owner);
            case "friends_only": return ctx.getString(R.string.projects_audit_r_friends_only);
            case "pay_kind": return ctx.getString(R.string.projects_audit_r_pay_kind);
            case "mismatch": return ctx.getString(R.string.projects_audit_r_mismatch);
            case "budget": return ctx.getString(R.string.projects_audit_r_budget);
            case "quota": return ctx.getString(R.string.projects_audit_r_quota);
            case "break": return ctx.getString(R.string.projects_audit_r_break);
            case "rate": return ctx.getString(R.string.projects_audit_r_rate);
            case "price": return ctx.getString(R.string.projects_audit_r_price);
            case "unsafe": return ctx.getString(R.string.projects_audit_r_unsafe);
            case "injection": return ctx.getString(R.string.projects_audit_r_injection);
            case "service": return ctx.getString(R.string.projects_audit_r_service);
            default: return ctx.getString(R.string.projects_audit_r_other);
        }
    }

    /**
     * Why a menu trade failed. Its own words, not {@link #reason}'s.
     */
    static String menuReason(Context ctx, String code) {
        if (code == null) return ctx.getString(R.string.projects_audit_r_other);
        switch (code) {
            // Codes such as "mismatch" and "timeout" also exist in reason but map to menu-specific
            // strings here. Null and unknown codes reuse reason's generic "other" string.
            case "mismatch": return ctx.getString(R.string.projects_audit_mr_mismatch);
            case "item": case "gate": return ctx.getString(R.string.projects_audit_mr_gate);
            case "inventory": return ctx.getString(R.string.projects_audit_mr_inventory);
            case "timeout": return ctx.getString(R.string.projects_audit_mr_timeout);
            case "window": return ctx.getString(R.string.projects_audit_mr_window);
            case "unclear": return ctx.getString(R.string.projects_audit_mr_unclear);
            default: return ctx.getString(R.string.projects_audit_r_other);
        }
    }

    /** One audit line, with item names resolved through the namer. */
    static String auditLine(Context ctx, PlusModel.AuditEntry e, PlusModel.Server sv, Namer names) {
        // The entry's fields are nullable boxes. Each derived word below is null, or empty, when
        // its field is missing.
        String item = e.i == null ? null : names.name(e.i);
        // A missing unit means the price is in money.
        String ps = e.u == null ? "money" : e.u;
        String price = e.p == null ? null : price(ctx, e.p, ps, sv, names);
        // Both an item and a price are needed before a line can carry the full deal phrase.
        boolean haveDeal = item != null && price != null;
        // If both exist, the full deal phrase is used, with quantity defaulting to 1. Otherwise
        // deal is the item name alone, else the price alone, else "". For example, i "gem" with no
        // q and no p gives the namer's name for "gem".
        String deal = haveDeal
                ? deal(ctx, e.q == null ? 1 : e.q, e.i, e.p, ps, sv, names)
                : (item != null ? item : (price != null ? price : ""));
        // qty is null when there is no item. It is the bare name when there is no quantity, and
        // otherwise CloudWords.qtyItem, e.g. q 3 gives qtyItem(ctx, 3, name).
        String qty = item == null ? null
                : (e.q == null ? item : CloudWords.qtyItem(ctx, e.q, item));
        // Empty rather than null, so offer and counter lines always get a format argument.
        String priceWord = price == null ? "" : price;

        // e.k must be non-null, because a null switch key throws NullPointerException. Unknown
        // kinds fall to the generic line.
        switch (e.k) {
            case "found": {
                // Without an item, qty becomes "", so the menu, chat and pm lines still format.
                if (qty == null) qty = "";
                String what = qty;
                // The quantity phrase and the price, joined by a comma.
                if (price != null) what = what + ", " + price;
                if ("menu".equals(e.r)) {
                    String at = null;
                    // The q > 0 check avoids division by zero. A missing price, a missing quantity
                    // or a quantity of 0 falls back to the bare menu line. For example, p 100 and
                    // q 3 give 100/3 = 33.33, which rounds to 33 and is shown through money even
                    // if e.u names an item.
                    if (e.p != null && e.q != null && e.q > 0) {
                        // Unit price, in the server's currency.
                        at = money(ctx, Math.round((double) e.p / e.q), sv);
                    }
                    return at != null
                            ? ctx.getString(R.string.projects_audit_found_menu, qty, at)
                            : ctx.getString(R.string.projects_audit_found_menu_bare, qty);
                }
                if ("chat".equals(e.r)) return ctx.getString(R.string.projects_audit_found_chat, what);
                if ("pm".equals(e.r)) return ctx.getString(R.string.projects_audit_found_pm, what);
                // Finds from any other source need an item; without one they read as the generic
                // line.
                if (item == null) return ctx.getString(R.string.projects_audit_other);
                return price != null
                        ? ctx.getString(R.string.projects_audit_found, item, price)
                        : ctx.getString(R.string.projects_audit_found_bare, item);
            }
            case "offer":
                // Offer and counter pass price first, then item; priceWord may be "".
                return item != null ? ctx.getString(R.string.projects_audit_offer, priceWord, item)
                        : ctx.getString(R.string.projects_audit_offer_bare, priceWord);
            case "counter":
                return item != null ? ctx.getString(R.string.projects_audit_counter, priceWord, item)
                        : ctx.getString(R.string.projects_audit_counter_bare, priceWord);
            case "agree":
                return ctx.getString(R.string.projects_audit_agree, deal);
            case "trade_start": return ctx.getString(R.string.projects_audit_trade_start);
            case "confirm_item":
                return item != null ? ctx.getString(R.string.projects_audit_confirm_item_of, item)
                        : ctx.getString(R.string.projects_audit_confirm_item);
            case "ask_owner":
                // Three levels: the full deal when both are known, then the item alone, then the
                // bare line. haveDeal already implies the item is non-null.
                if (haveDeal) return withDeal(ctx, R.string.projects_audit_ask_owner, deal);
                return item != null ? ctx.getString(R.string.projects_audit_ask_owner_of, item)
                        : ctx.getString(R.string.projects_audit_ask_owner);
            case "owner_ok":
                // owner_ok, owner_no and owner_timeout append the deal only when both item and
                // price are known.
                return haveDeal ? withDeal(ctx, R.string.projects_audit_owner_ok, deal)
                        : ctx.getString(R.string.projects_audit_owner_ok);
            case "owner_no":
                return haveDeal ? withDeal(ctx, R.string.projects_audit_owner_no, deal)
                        : ctx.getString(R.string.projects_audit_owner_no);
            case "owner_timeout":
                return haveDeal ? withDeal(ctx, R.string.projects_audit_owner_timeout, deal)
                        : ctx.getString(R.string.projects_audit_owner_timeout);
            case "handoff": return ctx.getString(R.string.projects_audit_handoff);
            case "handoff_done": return ctx.getString(R.string.projects_audit_handoff_done);
            case "handoff_no": return ctx.getString(R.string.projects_audit_handoff_no);
            case "trade_done":
                // The bare wording appears only when the entry has neither item nor price, since
                // only then is deal empty.
                return deal.isEmpty() ? ctx.getString(R.string.projects_audit_trade_done_bare)
                        : ctx.getString(R.string.projects_audit_trade_done, deal);
            case "order_done":
                return item != null ? ctx.getString(R.string.projects_audit_order_done_of, item)
                        : ctx.getString(R.string.projects_audit_order_done);
            // e.r is read as a reason code; reason turns null into "other".
            case "trade_fail": return ctx.getString(R.string.projects_audit_trade_fail, reason(ctx, e.r));
            case "order_expired":
                return item != null ? ctx.getString(R.string.projects_audit_order_expired_of, item)
                        : ctx.getString(R.string.projects_audit_order_expired);
            case "menu_done":
                return ctx.getString(R.string.projects_audit_menu_done, deal);
            case "menu_fail":
                // Menu failures read their code through menuReason, not reason.
                return qty != null
                        ? ctx.getString(R.string.projects_audit_menu_fail, qty, menuReason(ctx, e.r))
                        : ctx.getString(R.string.projects_audit_menu_fail_bare, menuReason(ctx, e.r));
            case "owner_msg": return ctx.getString(R.string.projects_audit_owner_msg);
            case "pm_in": return ctx.getString(R.string.projects_audit_pm_in);
            case "refuse":
                // The refuser's name is never shown, only whether there was one.
                if (e.w != null && !e.w.isEmpty()) return ctx.getString(R.string.projects_audit_refuse_who, reason(ctx, e.r));
                return ctx.getString(R.string.projects_audit_refuse, reason(ctx, e.r));
            case "ads_stopped":
                // Only r "spam" gets the full wording; every other r, null included, gets the bare
                // one.
                return "spam".equals(e.r)
                        ? ctx.getString(R.string.projects_audit_ads_stopped)
                        : ctx.getString(R.string.projects_audit_ads_stopped_bare);
            case "gate":
                // A missing r, or r equal to "gate" itself, gives the plain gate line; any other r
                // adds its reason.
                if (e.r == null || "gate".equals(e.r)) {
                    return ctx.getString(R.string.projects_audit_gate);
                }
                return ctx.getString(R.string.projects_audit_gate_why, reason(ctx, e.r));
            case "cancel": return ctx.getString(R.string.projects_audit_cancel, reason(ctx, e.r));
            case "paused":
                // A null r gives the bare line, but an unknown non-null r still uses the reason
                // form with the "other" text.
                return e.r == null ? ctx.getString(R.string.projects_audit_paused_bare)
                        : ctx.getString(R.string.projects_audit_paused, reason(ctx, e.r));
            case "resumed": return ctx.getString(R.string.projects_audit_resumed);
            case "quota": return ctx.getString(R.string.projects_audit_quota);
            case "reply": return ctx.getString(R.string.projects_audit_reply);
            default: return ctx.getString(R.string.projects_audit_other);
        }
    }

    /** An audit line followed by the deal it belongs to. */
    private static String withDeal(Context ctx, int lineRes, String deal) {
        // The line resource is resolved first, then wrapped with the deal in the two-argument
        // with_deal resource.
        return ctx.getString(R.string.projects_audit_with_deal, ctx.getString(lineRes), deal);
    }

    /**
     * The audit line's icon and its color, as {drawable, color}; {0, 0} for none.
     */
    static int[] auditIcon(String kind) {
        // kind must be non-null. Kinds not listed, such as found, offer, agree, owner_ok and
        // cancel, get {0, 0}. A new array is returned on each call.
        switch (kind) {
            case "menu_done":
            case "trade_done":
            case "order_done":
            case "handoff_done":
                return new int[]{R.drawable.projects_ic_check_circle, R.color.projects_jade_400};
            case "menu_fail":
            case "trade_fail":
            case "refuse":
            case "gate":
                return new int[]{R.drawable.projects_ic_warning_circle, R.color.projects_ash_300};
            case "paused":
            case "ads_stopped":
            case "quota":
                return new int[]{R.drawable.projects_ic_hand_palm, R.color.projects_ash_300};
            case "ask_owner":
            case "handoff":
            case "confirm_item":
                return new int[]{R.drawable.projects_ic_clock, R.color.projects_gold_300};
            case "owner_msg":
            case "pm_in":
            case "reply":
                return new int[]{R.drawable.projects_ic_chat, R.color.projects_ash_400};
            default:
                return new int[]{0, 0};
        }
    }
}
