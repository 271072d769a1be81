/*
 * Builds the setup screen for the AI helper's settings, one question at a time. For each question
 * id it supplies a title, an icon, an optional lede and a one-line answer summary, and draw()
 * fills a column with that question's editors. Every editor writes straight into the draft
 * PlusConfig from Host.edit() and then calls Host.changed(). Edits that alter which views exist
 * also call Host.rebuild() so the host redraws. Server refusals come from Host.problemAt(path) and
 * are shown beside the field with that path, and each drawn field and advanced block is recorded
 * in Drawn under its key.
 */
package gg.melnonix.mobile.cloud.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudEdit;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.cloud.PlusModel;
import gg.melnonix.mobile.cloud.plus.PlusText;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.ChatText;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static helpers and the two nested interfaces and one holder class that the host
 * screen implements or reads.
 */
final class PlusEditors {

    /**
     * Question ids. They key title, icon, lede, answer and draw, and money, act, chat and talk
     * also key the advanced blocks and advancedWords.
     */
    static final String TIME = "time";
    static final String MONEY = "money";
    static final String ACT = "act";
    static final String CHAT = "chat";
    static final String TALK = "talk";
    static final String WHO = "who";
    static final String OTHER = "other";
    /**
     * ORDERS has a title, an icon and a lede but is not in QUESTIONS, and draw() builds nothing
     * for it.
     */
    static final String ORDERS = "orders";
    /**
     * The order the questions are listed in. TIME is listed, but draw() has no editor for it, so
     * only its answer line is built in this class.
     */
    static final String[] QUESTIONS = {MONEY, ACT, CHAT, TALK, WHO, TIME, OTHER};

    private PlusEditors() {
    }

    /**
     * Maps a question id to its title string resource. The id must be non-null, because a switch
     * on a null string throws. Any id not matched, OTHER included, gets the same fallback title.
     */
    static int title(String id) {
        switch (id) {
            case TIME: return R.string.projects_setup_q_time;
            case MONEY: return R.string.projects_setup_q_money;
            case ACT: return R.string.projects_setup_q_act;
            case CHAT: return R.string.projects_setup_q_chat;
            case TALK: return R.string.projects_setup_q_talk;
            case WHO: return R.string.projects_setup_q_who;
            case ORDERS: return R.string.projects_setup_q_orders;
            default: return R.string.projects_setup_other;
        }
    }

    static String lede(Context ctx, String id) {
        // A word under the question for the questions that have one, null for the rest.
        switch (id) {
            case MONEY: return ctx.getString(R.string.projects_setup_lede_money);
            case CHAT: return ctx.getString(R.string.projects_setup_lede_chat);
            case TALK: return ctx.getString(R.string.projects_setup_lede_talk);
            case ORDERS: return ctx.getString(R.string.projects_setup_lede_orders);
            default: return null;
        }
    }

    /**
     * Icon resource for each question. OTHER and any unknown id share the sliders icon, which
     * advanced() also uses for its header row.
     */
    static int icon(String id) {
        switch (id) {
            case TIME: return R.drawable.projects_ic_moon;
            case MONEY: return R.drawable.projects_ic_wallet;
            case ACT: return R.drawable.projects_ic_check_circle;
            case CHAT: return R.drawable.projects_ic_chats;
            case TALK: return R.drawable.projects_ic_user_circle;
            case WHO: return R.drawable.projects_ic_users;
            case ORDERS: return R.drawable.projects_ic_arrows_left_right;
            default: return R.drawable.projects_ic_sliders;
        }
    }

    /**
     * Maps a field path back to the question whose page holds it. Every unlisted path falls to
     * MONEY, including paths outside limits such as trade.currency.
     */
    static String questionOf(String limitKey) {
        // The power and approval fields are drawn under the "act" question, every other field
        // under "money".
        switch (limitKey) {
            case "limits.approvalAbove":
            case "pay":
            case "authority":
            case "limits.newCounterpartApprovalAbove":
            case "limits.approvalTimeoutMin":
                return ACT;
            default: return MONEY;
        }
    }

    /**
     * True for five paths. The daily cap, the balance floor and the currency are drawn in money's
     * advanced block, and the approval timeout and the pay choice in act's.
     */
    static boolean advancedField(String limitKey) {
        return "limits.dailySpendMax".equals(limitKey)
            || "limits.balanceFloor".equals(limitKey)
            || "trade.currency".equals(limitKey)
            || "limits.approvalTimeoutMin".equals(limitKey)
            || "pay".equals(limitKey);
    }

    /**
     * Builds the summary line for a question's row from the draft config cfg. doc may be null
     * before the server's document arrives, and every read of it here tolerates that, either
     * directly or through price(). service supplies the clock for TIME and the feature flag for
     * the default branch.
     */
    static String answer(Context ctx, String id, PlusConfig cfg, CloudModel.PlusDoc doc, CloudService service) {
        // One line for each question's row, saying where things stand.
        switch (id) {
            case MONEY: {
                // The order of checks matters. With buying off, the row says sell only even if
                // caps exist. Only then is canSpend consulted, and only when both pass are the two
                // caps shown, with each missing cap reading as zero through price().
                if (!cfg.allows("buy")) {
                    return ctx.getString(R.string.projects_setup_sell_only);
                }
                if (!cfg.canSpend()) {
                    return ctx.getString(R.string.projects_setup_a_no_buying);
                }
                return ctx.getString(R.string.projects_setup_a_money,
                    price(ctx, doc, cfg.limit("perDealMax")),
                    price(ctx, doc, cfg.limit("totalBudget")));
            }
            case ACT: {
                StringBuilder line = new StringBuilder();
                // Any authority other than reply or deal, null included, gets the ask wording.
                String authority = cfg.authority();
                line.append(ctx.getString("reply".equals(authority)
                    ? R.string.projects_setup_a_reply
                    : "deal".equals(authority)
                        ? R.string.projects_setup_a_deal
                        : R.string.projects_setup_a_ask));
                // The approval figure is only appended under deal authority and only when it is
                // set, so an unset figure adds nothing rather than a zero.
                Long floor = cfg.limit("approvalAbove");
                if ("deal".equals(authority) && floor != null) {
                    line.append(' ').append(ctx.getString(R.string.projects_setup_a_deal_asks, price(ctx, doc, floor)));
                }
                boolean buy = cfg.allows("buy");
                boolean sell = cfg.allows("sell");
                // Nothing is added when both sides are allowed. Otherwise one of three words
                // follows: buy only, sell only, or neither when both are off.
                if (!buy || !sell) {
                    line.append(' ').append(ctx.getString(buy
                        ? R.string.projects_setup_a_buy_only
                        : sell ? R.string.projects_setup_a_sell_only : R.string.projects_setup_a_neither));
                }
                return line.toString();
            }
            case CHAT: {
                PlusModel.AdPreview preview = doc == null ? null : doc.adPreview;
                String ads;
                // The ads wording is picked in this order: ads off; no preview from the server;
                // stopped for today; otherwise the cadence from the preview. For example, everyMin
                // 120 gives the two-hours wording, capitalised because it opens the line.
                if (!cfg.ads()) {
                    ads = ctx.getString(R.string.projects_setup_a_no_ads);
                } else if (preview == null) {
                    ads = ctx.getString(R.string.projects_setup_a_ads_plain);
                } else if (preview.stoppedToday) {
                    ads = ctx.getString(R.string.projects_setup_a_ads_stopped);
                } else {
                    ads = capitalize(ctx, ctx.getString(R.string.projects_setup_a_ads, everyWords(ctx, preview.everyMin)));
                }
                // Writing first outranks scanning, so with proactivePm on the scan setting is not
                // mentioned. The two parts are joined with no separator added here.
                String people = cfg.proactivePm()
                    ? ctx.getString(R.string.projects_setup_a_writes)
                    : cfg.scanChat() ? ctx.getString(R.string.projects_setup_a_scans) : ctx.getString(R.string.projects_setup_a_no_scan);
                String line = ads + people;
                // The order-menu note needs both the server's rules and the draft to have the
                // order menu on.
                if (doc != null && doc.rules.orderMenu && cfg.orderMenu()) {
                    line += " " + ctx.getString(R.string.projects_setup_a_order_menu);
                }
                return line;
            }
            case TALK: {
                // The tone name stands alone, or is wrapped in the player wording when playerTalk
                // is on.
                String tone = presetName(ctx, cfg.preset());
                return cfg.playerTalk() ? ctx.getString(R.string.projects_setup_a_tone_player, tone) : tone;
            }
            case TIME: {
                // A running pause is reported ahead of the schedule.
                Long until = cfg.pauseUntil();
                long now = service.nowSeconds();
                // A pause that has already ended, or no pause at all, falls through to the
                // schedule wording.
                if (until != null && until > now) {
                    return ctx.getString(R.string.projects_plus_ai_break, CloudWords.until(ctx, until, now));
                }
                return ctx.getString(cfg.scheduleOn() ? R.string.projects_setup_a_hours : R.string.projects_setup_a_always);
            }
            case WHO: {
                // Only a whoMode of friends switches to the friends wording. The scope chooses
                // between all, off and, for trade or any other value, the trade wording.
                boolean trusted = "friends".equals(cfg.whoMode());
                String mode = cfg.scope();
                int scope;
                if ("all".equals(mode)) {
                    scope = trusted ? R.string.projects_setup_a_who_all_friends : R.string.projects_setup_a_who_all;
                } else if ("off".equals(mode)) {
                    scope = R.string.projects_setup_a_who_off;
                } else {
                    scope = trusted ? R.string.projects_setup_a_who_trade_friends : R.string.projects_setup_a_who_trade;
                }
                StringBuilder line = new StringBuilder(ctx.getString(scope));
                // The away part is always appended. The blocked count is appended only when it is
                // non-zero, through a plurals resource, so counts such as 1 and 3 get their own
                // forms.
                line.append(ctx.getString(cfg.away() ? R.string.projects_setup_a_away : R.string.projects_setup_a_no_away));
                int muted = cfg.blocked().size();
                if (muted > 0) {
                    line.append(ctx.getResources().getQuantityString(R.plurals.projects_setup_a_blocked, muted, muted));
                }
                return line.toString();
            }
            default: {
                // The wording depends on whether the saver is offered.
                return ctx.getString(service.plusFeature("saver")
                    ? R.string.projects_setup_a_more
                    : R.string.projects_setup_a_more_no_saver);
            }
        }
    }

    static String price(Context ctx, CloudModel.PlusDoc doc, Long n) {
        // A figure in the server's money. No figure reads as zero.
        PlusModel.Server server = doc == null ? null : doc.server;
        return PlusWords.money(ctx, n == null ? 0 : n, server);
    }

    static String everyWords(Context ctx, int minutes) {
        // A gap between two looks, written the way a person would say it.
        if (minutes % 60 == 0) {
            int hours = minutes / 60;
            return hours == 1 ? ctx.getString(R.string.projects_setup_every_hour)
                : ctx.getString(R.string.projects_setup_every_hours, hours);
        }
        return ctx.getString(R.string.projects_setup_every_minutes, minutes);
    }

    /**
     * Upper-cases only the first character, using the locale from CloudWords rather than the
     * device default. An empty string comes back unchanged.
     */
    private static String capitalize(Context ctx, String sentence) {
        if (sentence.isEmpty()) {
            return sentence;
        }
        return sentence.substring(0, 1).toUpperCase(CloudWords.locale(ctx)) + sentence.substring(1);
    }

    /**
     * preset must be non-null, because a switch on a null string throws. Any other unknown value
     * reads as friendly.
     */
    static String presetName(Context ctx, String preset) {
        switch (preset) {
            case "brief": return ctx.getString(R.string.projects_plus_preset_brief);
            case "polite": return ctx.getString(R.string.projects_plus_preset_polite);
            case "playful": return ctx.getString(R.string.projects_plus_preset_playful);
            default: return ctx.getString(R.string.projects_plus_preset_friendly);
        }
    }

    static String advancedWords(Context ctx, String id, CloudModel.PlusDoc doc) {
        // What is hidden under an ADVANCED block, named, so it can be read with the block shut.
        switch (id) {
            // Money names the currency among its hidden fields only when currencyShown() says that
            // field will be drawn. Act mentions pay only where item pay is allowed, matching what
            // money() and act() put in their blocks.
            case MONEY: return ctx.getString(currencyShown(doc)
                ? R.string.projects_setup_adv_money_currency
                : R.string.projects_setup_adv_money);
            case ACT: return ctx.getString((doc != null && doc.rules.itemPay)
                ? R.string.projects_setup_adv_act
                : R.string.projects_setup_adv_act_no_pay);
            case CHAT: return ctx.getString(R.string.projects_setup_adv_chat);
            case TALK: return ctx.getString(R.string.projects_setup_adv_talk);
            default: return null;
        }
    }

    static boolean currencyShown(CloudModel.PlusDoc doc) {
        // The currency is shown when the rules ask for one or the server has fixed it.
        return doc != null && (doc.rules.currency || doc.server.moneyFixed);
    }

    /**
     * Fills col with the editors for one question. advancedOpen sets the starting state of that
     * question's advanced block, and allowBuy only affects MONEY. WHO and OTHER have no advanced
     * block, and TIME, ORDERS and unknown ids draw nothing.
     */
    static void draw(String id, LinearLayout col, Host host, Drawn drawn, boolean advancedOpen,
                            boolean allowBuy) {
        switch (id) {
            case MONEY: money(col, host, drawn, advancedOpen, allowBuy); break;
            case ACT: act(col, host, drawn, advancedOpen); break;
            case CHAT: chat(col, host, drawn, advancedOpen); break;
            case TALK: talk(col, host, drawn, advancedOpen); break;
            case WHO: who(col, host); break;
            case OTHER: other(col, host); break;
            default: break;
        }
    }

    private static LinearLayout advanced(LinearLayout col, Host host, Drawn drawn, String limitKey, boolean open) {
        // A block that is shut by default, so the screen shows what a person needs and the rest
        // waits behind one quiet row.
        Context ctx = host.ctx();

        // The body is returned empty, and the caller adds the hidden fields to it after this
        // returns.
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(CloudUi.dp(ctx, 8), 0, CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 12));
        body.setVisibility(open ? View.VISIBLE : View.GONE);

        // WHAT hides is named under the word while the block is shut.
        String what = advancedWords(ctx, limitKey, host.doc());
        CloudUi.Row head = CloudUi.row(ctx, R.drawable.projects_ic_sliders, ctx.getString(
            open ? R.string.projects_setup_hide : R.string.projects_setup_advanced), null);
        // The subtitle naming the hidden fields shows only while the block is shut, and the header
        // reads hide while it is open.
        head.setLine(open ? null : what, R.color.projects_ash_400);
        ImageView caret = new ImageView(ctx);
        caret.setImageResource(R.drawable.projects_ic_caret_down_bold);
        caret.setImageTintList(ColorStateList.valueOf(CloudUi.color(ctx, R.color.projects_ash_400)));
        caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        caret.setRotation(open ? 180f : 0f);
        head.view.addView(caret, new LinearLayout.LayoutParams(CloudUi.dp(ctx, 18), CloudUi.dp(ctx, 18)));
        head.view.setBackgroundResource(R.drawable.projects_row_ripple);
        head.view.setClickable(true);
        head.view.setFocusable(true);
        // The click reads the body's current visibility rather than the open argument, so each tap
        // flips the block from whatever state it is in. The title, subtitle and caret are flipped
        // to match.
        head.view.setOnClickListener(v -> {
            boolean shown = body.getVisibility() == View.VISIBLE;
            body.setVisibility(shown ? View.GONE : View.VISIBLE);
            head.title.setText(shown ? R.string.projects_setup_advanced : R.string.projects_setup_hide);
            head.setLine(shown ? what : null, R.color.projects_ash_400);
            // With motion turned off, the caret jumps straight to its angle instead of turning
            // over 180 ms.
            if (Motion.enabled(ctx)) {
                caret.animate().rotation(shown ? 0f : 180f).setDuration(180L).start();
            } else {
                caret.setRotation(shown ? 0f : 180f);
            }
            Haptics.tick(v);
        });
        Press.attach(head.view, Press.Style.ROW);

        LinearLayout group = CloudUi.group(ctx);
        group.addView(head.view);
        group.addView(body, CloudUi.matchWrap());
        LinearLayout.LayoutParams gp = CloudUi.matchWrap();
        gp.topMargin = CloudUi.dp(ctx, 16);
        col.addView(group, gp);

        // The block is registered under the question id (money, act, chat or talk), so the host
        // can find it by question.
        drawn.advanced.put(limitKey, body);
        return body;
    }

    /**
     * Adapts a Runnable to TextWatcher, running it once after each edit. watch() below does the
     * same but passes the new text.
     */
    private static TextWatcher watcher(Runnable run) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { run.run(); }
        };
    }

    /**
     * Hands the whole text to typed after every change, including changes that code makes with
     * setText, since setText also notifies text watchers.
     */
    private static void watch(EditText input, Typed typed) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                typed.typed(s.toString());
            }
        });
    }

    /**
     * Receives the whole text after each edit.
     */
    private interface Typed {
        void typed(String text);
    }

    /**
     * Returns the position of the first element equal to value, or fallback if there is none. A
     * null value matches nothing and so yields fallback.
     */
    private static int index(String[] arr, String value, int fallback) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(value)) {
                return i;
            }
        }
        return fallback;
    }

    private static TextView errorLine(Context ctx, String text) {
        // A refusal from the SERVER, shown the way the rest of a page shows one.
        TextView line = CloudRowSheet.error(ctx);
        CloudRowSheet.show(line, text);
        return line;
    }

    private static CharSequence choiceText(Context ctx, int title, int body) {
        // One power under its own name, and what it means written under it, smaller and in the
        // quieter ink.
        SpannableStringBuilder text = new SpannableStringBuilder(ctx.getString(title));
        // at marks where the newline starts, so both the line break and the body take the 13 dp
        // size and the quiet colour, while the title keeps the defaults.
        int at = text.length();
        text.append('\n').append(ctx.getString(body));
        text.setSpan(new AbsoluteSizeSpan(13, true), at, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(CloudUi.color(ctx, R.color.projects_ash_400)), at,
            text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Shorthand for a limit field with no extra callback.
     */
    private static PlusAmount limitField(Host host, Drawn drawn, String key, String noLimitCaption, String hint) {
        return limitField(host, drawn, key, noLimitCaption, hint, null);
    }

    private static PlusAmount limitField(Host host, Drawn drawn, String key, String noLimitCaption,
                                         String hint, Runnable extra) {
        // A money figure that is EMPTY rather than zero when there is no limit on it.
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        Long value = cfg.limit(key);
        // A missing limit is passed to PlusAmount as 0. The hint, the currency unit and the
        // captions are then applied on top.
        PlusAmount amount = new PlusAmount(ctx, CloudWords.limitTitle(ctx, key), value == null ? 0 : value);
        if (hint != null) {
            amount.field.input.setHint(hint);
        }
        String moneyName = moneyName(host);
        if (moneyName != null) {
            amount.field.unit(moneyName);
        }
        // A refusal from the SERVER for this figure outranks the no-limit caption.
        String problem = host.problemAt("limits." + key);
        if (problem != null) {
            amount.field.setError(problem);
        } else if (noLimitCaption != null && value == null) {
            amount.field.setHelp(noLimitCaption);
        }
        amount.onChange(() -> {
            // An EMPTY figure is removed rather than written. The caption only returns when the
            // field is empty, not when it cannot be read.
            Long read = amount.value();
            cfg.setLimit(key, read);
            if (read == null && noLimitCaption != null && !amount.unreadable()) {
                amount.field.setHelp(noLimitCaption);
            }
            // extra runs after both the draft and the host have been updated, so money()'s revive
            // sees the new value already written.
            host.changed();
            if (extra != null) {
                extra.run();
            }
        });
        // The field is registered under the same limits. path that the server uses for refusals,
        // so both lookups share one key.
        drawn.fields.put("limits." + key, amount.field.view);
        return amount;
    }

    /**
     * Draws the money question. With allowBuy, the caps sit under a buying switch and no advanced
     * block is drawn. Without it, the caps stand alone with no-buying captions, followed by the
     * spent figure, a reset button and the advanced block.
     */
    private static void money(LinearLayout col, Host host, Drawn drawn, boolean advancedOpen, boolean allowBuy) {
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        CloudModel.PlusDoc doc = host.doc();

        if (allowBuy) {
            // Buying is a switch here. Its caps dim while it is off, and typing a cap turns it
            // back on.
            boolean[] muting = {false};
            // fields is filled only after the switch exists, since each field's revive callback
            // needs the switch. Until then, the switch callback skips the null entries.
            PlusAmount[] fields = new PlusAmount[2];
            String[] keys = {"perDealMax", "totalBudget"};
            TextView[] privateLine = new TextView[1];

            LinearLayout sideGroup = CloudUi.group(ctx);
            // The switch starts from the host's notNow flag and is on when notNow is false.
            SwitchCompat buy = CloudUi.toggle(ctx, ctx.getString(R.string.projects_setup_buy), !host.notNow(), on -> {
                if (muting[0]) {
                    return;
                }
                host.setNotNow(!on);
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i] == null) {
                        continue;
                    }
                    // On writes the figure shown into the config, off empties it. The figure
                    // stays on screen either way.
                    cfg.setLimit(keys[i], on ? fields[i].value() : null);
                    fields[i].field.view.setAlpha(on ? 1f : 0.45f);
                }
                if (privateLine[0] != null) {
                    privateLine[0].setAlpha(on ? 1f : 0.45f);
                }
                host.changed();
            });
            sideGroup.addView(buy);
            // What the switch means, in words, so it is never a choice on its own.
            TextView buyLine = CloudUi.text(ctx, ctx.getString(R.string.projects_setup_buy_help),
                13, R.color.projects_ash_400, false);
            buyLine.setPadding(CloudUi.dp(ctx, 16), 0, CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 12));
            sideGroup.addView(buyLine);
            col.addView(sideGroup);

            Runnable revive = () -> {
                // Nothing is done while the switch is already on or is being set from code.
                if (muting[0] || buy.isChecked()) {
                    return;
                }
                // A cap was typed, so buying is turned on to match it.
                boolean any = false;
                // One cap with a readable value is enough. For example, typing 500 into the
                // per-deal cap while the budget is empty still turns buying on.
                for (PlusAmount a : fields) {
                    if (a != null && a.value() != null) {
                        any = true;
                    }
                }
                if (any) {
                    muting[0] = true;
                    buy.setChecked(true);
                    muting[0] = false;
                    // Once the switch is on, notNow is cleared and both caps are written again,
                    // because the muted switch callback did not write them.
                    host.setNotNow(false);
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i] != null) {
                            cfg.setLimit(keys[i], fields[i].value());
                            fields[i].field.view.setAlpha(1f);
                        }
                    }
                    if (privateLine[0] != null) {
                        privateLine[0].setAlpha(1f);
                    }
                }
            };
            // Neither cap gets a no-limit caption or a hint in this layout.
            fields[0] = limitField(host, drawn, keys[0], null, null, revive);
            fields[1] = limitField(host, drawn, keys[1], null, null, revive);
            col.addView(fields[0].field.view);
            col.addView(fields[1].field.view);
            TextView overall = CloudUi.note(ctx, ctx.getString(R.string.projects_setup_total_help));
            privateLine[0] = overall;
            col.addView(overall);

            // Applies the same dimming as the switch callback, for the state the page opens in.
            if (!buy.isChecked()) {
                fields[0].field.view.setAlpha(0.45f);
                fields[1].field.view.setAlpha(0.45f);
                overall.setAlpha(0.45f);
            }
        } else {
            col.addView(limitField(host, drawn, "perDealMax", ctx.getString(R.string.projects_limit_no_buy), null).field.view);
            col.addView(limitField(host, drawn, "totalBudget", ctx.getString(R.string.projects_limit_no_buy), null).field.view);
        }

        // The settings note and the setup.money refusal exclude each other: the note appears only
        // without allowBuy and the refusal only with it.
        if (!allowBuy) {
            col.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_setup_total_help_settings)));
        }
        if (allowBuy) {
            String side = host.problemAt("setup.money");
            if (side != null) {
                col.addView(errorLine(ctx, side));
            }
        }

        // What has been spent against it, and a way to start the sum again.
        CloudModel.Spent spent = doc == null ? null : doc.spent;
        // The spent figure is shown while spending is allowed, or while there is a non-zero sum to
        // report even with spending off. The reset button is offered only outside the buying
        // layout, and only when there is something to reset.
        if (spent != null && (cfg.canSpend() || spent.total > 0)) {
            col.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_setup_spent_of_total,
                PlusWords.money(ctx, spent.total, doc.server))));
            if (!allowBuy && spent.total > 0) {
                col.addView(CloudUi.textButton(ctx, ctx.getString(R.string.projects_plus_reset_spent),
                    view -> askReset(host, view)), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        col.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_fine_secret)));

        // The buying layout ends here, so the daily cap, the floor and the currency are not
        // offered in it.
        if (allowBuy) {
            return;
        }
        // The daily cap, the balance floor and the currency wait in the advanced block.
        LinearLayout more = advanced(col, host, drawn, "money", advancedOpen);
        more.addView(limitField(host, drawn, "dailySpendMax", null,
            ctx.getString(R.string.projects_plus_limit_none)).field.view);

        // Unlike the caps, the floor starts from cfg.balanceFloor(), and an emptied floor is
        // written as zero, so after any edit here the draft holds a floor value.
        PlusAmount floor = new PlusAmount(ctx, CloudWords.limitTitle(ctx, "balanceFloor"), cfg.balanceFloor());
        floor.field.input.setHint("0");
        String moneyName = moneyName(host);
        if (moneyName != null) {
            floor.field.unit(moneyName);
        }
        String floorProblem = host.problemAt("limits.balanceFloor");
        if (floorProblem != null) {
            floor.field.setError(floorProblem);
        }
        floor.onChange(() -> {
            // An empty floor is written as zero rather than removed.
            Long read = floor.value();
            cfg.setLimit("balanceFloor", read == null ? 0 : read);
            host.changed();
        });
        drawn.fields.put("limits.balanceFloor", floor.field.view);
        more.addView(floor.field.view);

        // The currency field goes in the same advanced block, and only when currencyShown() is
        // true.
        if (currencyShown(doc)) {
            currency(more, host, drawn);
        }
    }

    static String moneyName(Host host) {
        // What the money is called on this server, for the number to carry. Null when the server
        // has no label for it, which leaves a bare figure.
        CloudModel.PlusDoc doc = host.doc();
        // The label is looked up in the language that CloudWords reports for the context.
        return doc == null || doc.server.moneyLabel == null
            ? null
            : doc.server.moneyLabel.in(CloudWords.lang(host.ctx()));
    }

    private static void currency(LinearLayout more, Host host, Drawn drawn) {
        // What this server calls its money. Where the server has fixed it, it is shown as a word
        // rather than a field.
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        CloudModel.PlusDoc doc = host.doc();

        // A fixed money without a label falls through to the editable field.
        if (doc != null && doc.server.moneyFixed && doc.server.moneyLabel != null) {
            LinearLayout group = CloudUi.group(ctx);
            group.addView(CloudUi.figureRow(ctx, ctx.getString(R.string.projects_currency_label),
                doc.server.moneyLabel.in(CloudWords.lang(ctx))).view);
            more.addView(group);
            more.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_currency_fixed_help)));
            return;
        }

        String current = cfg.currency();
        CloudUi.Field currency = CloudUi.field(ctx, ctx.getString(R.string.projects_currency_label),
            current == null ? "" : current, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Names are limited to 24 characters as typed, and cleaning happens in the watcher below.
        currency.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        // A refusal from the server for this field takes the place of the usual hint.
        if (host.problemAt("trade.currency") != null) {
            currency.setError(ctx.getString(R.string.projects_currency_refused));
        } else {
            currency.setHelp(ctx.getString(R.string.projects_currency_help));
        }
        // With no saved config at all, emptying the field takes the clearing path, the same as for
        // a saved currency.
        PlusConfig original = host.original();
        watch(currency.input, s -> {
            String name = s.trim();
            if (name.isEmpty()) {
                // Emptied: a currency that was never saved is removed, a saved one is cleared.
                if (original == null || original.currencySet()) {
                    cfg.setCurrency(null);
                } else {
                    cfg.removeCurrency();
                }
                currency.setError(null);
                currency.setHelp(ctx.getString(R.string.projects_currency_help));
            } else {
                // The cleaned name is saved; a name that fails the check says so in the caption.
                cfg.setCurrency(PlusText.cleanCurrency(name));
                // The check runs on the trimmed text rather than the cleaned text, so the caption
                // reflects what was typed.
                String problem = PlusText.checkCurrency(name);
                if (problem == null) {
                    currency.setError(null);
                    currency.setHelp(ctx.getString(R.string.projects_currency_help));
                } else {
                    currency.setError(ctx.getString(R.string.projects_currency_refused));
                }
            }
            host.changed();
        });
        drawn.fields.put("trade.currency", currency.view);
        more.addView(currency.view);
    }

    private static void askReset(Host host, View anchor) {
        // Asks first, then tells the service to start the spent sum again.
        Context ctx = host.ctx();
        SocialUi.confirm(host.activity(), ctx.getString(R.string.projects_plus_reset_spent),
            ctx.getString(R.string.projects_plus_reset_spent_body),
            ctx.getString(R.string.projects_plus_reset_spent),
            () -> {
                // With no account, the confirmation does nothing further and shows no message.
                String accountId = host.accountId();
                if (accountId == null) {
                    return;
                }
                host.service().control(accountId, "reset_spent", null,
                    new CloudService.Result<JsonObject>() {
                        @Override public void ok(JsonObject __) {
                            // The reply can arrive after the screen is gone, so both outcomes
                            // check alive() before touching views.
                            if (!host.alive()) {
                                return;
                            }
                            Haptics.confirm(anchor);
                            host.toast(ctx.getString(R.string.projects_plus_reset_spent_done));
                        }
                        @Override public void failed(CloudProblem problem) {
                            if (host.alive()) {
                                host.problem(problem, anchor);
                            }
                        }
                    });
            });
    }

    /**
     * Draws the act question: the authority choice, the deal thresholds when the authority is
     * deal, the buy and sell switches, and an advanced block with pay and the approval timeout.
     */
    private static void act(LinearLayout col, Host host, Drawn drawn, boolean advancedOpen) {
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        CloudModel.PlusDoc doc = host.doc();

        // How much the AI may do without waiting.
        LinearLayout group = CloudUi.group(ctx);
        // The labels are in reply, ask, deal order, and the selected position is the authority's
        // index in PlusConfig.AUTHORITIES. An authority not found there selects position 1.
        group.addView(CloudUi.choices(ctx, new CharSequence[]{
            choiceText(ctx, R.string.projects_fine_reply, R.string.projects_fine_reply_help),
            choiceText(ctx, R.string.projects_fine_ask, R.string.projects_fine_ask_help),
            choiceText(ctx, R.string.projects_fine_deal, R.string.projects_fine_deal_help)},
            index(PlusConfig.AUTHORITIES, cfg.authority(), 1), true, i -> {
                // The deal figures below only exist for deals, so the page is rebuilt when deals
                // are turned on or off.
                boolean before = "deal".equals(cfg.authority());
                cfg.setAuthority(PlusConfig.AUTHORITIES[i]);
                host.changed();
                // Moving between reply and ask keeps the same views, so only a change into or out
                // of deal triggers rebuild().
                if (before != "deal".equals(cfg.authority())) {
                    host.rebuild();
                }
            }));
        // The whole group is registered under authority, the same path used for its refusal below.
        drawn.fields.put("authority", group);
        col.addView(group);
        // The server refused this. Shown here so the refusal is attached to the thing it is
        // about.
        String powerProblem = host.problemAt("authority");
        if (powerProblem != null) {
            col.addView(errorLine(ctx, powerProblem));
        }
        if ("deal".equals(cfg.authority())) {
            // The figure above which it asks rather than strikes, only offered when deals are.
            col.addView(limitField(host, drawn, "approvalAbove", ctx.getString(R.string.projects_limit_no_ask), null).field.view);
            // A separate ask threshold for new counterparts.
            PlusAmount repeat = limitField(host, drawn, "newCounterpartApprovalAbove",
                ctx.getString(R.string.projects_limit_new_counterpart_help), null);
            // This replaces the label that limitField set from the default limit title for this
            // key.
            repeat.field.label.setText(ctx.getString(R.string.projects_limit_new_counterpart));
            col.addView(repeat.field.view);
        }

        // Buy and sell as two switches, each with what it means written under it.
        LinearLayout both = CloudUi.group(ctx);
        // These switches write allows at once and do not rebuild. answer() reads both to choose
        // its buy-only, sell-only or neither wording.
        both.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_fine_buy), cfg.allows("buy"), on -> {
            cfg.setAllows("buy", on); host.changed();
        }));
        both.addView(help(ctx, R.string.projects_setup_sides_buy));
        both.addView(CloudUi.textDivider(ctx));
        both.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_fine_sell), cfg.allows("sell"), on -> {
            cfg.setAllows("sell", on); host.changed();
        }));
        both.addView(help(ctx, R.string.projects_setup_sides_sell));
        LinearLayout.LayoutParams gp = CloudUi.matchWrap();
        gp.topMargin = CloudUi.dp(ctx, 12);
        col.addView(both, gp);

        LinearLayout more = advanced(col, host, drawn, "act", advancedOpen);

        // How a deal is paid is only asked on servers whose rules allow item pay.
        if (doc != null && doc.rules.itemPay) {
            more.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_fine_pay)));
            LinearLayout pay = CloudUi.segmented(ctx,
                new CharSequence[]{ctx.getString(R.string.projects_fine_pay_money),
                    ctx.getString(R.string.projects_fine_pay_items), ctx.getString(R.string.projects_fine_pay_both)},
                index(PlusConfig.PAYS, cfg.pay(), 0), i -> {
                    cfg.setPay(PlusConfig.PAYS[i]);
                    host.changed();
                });
            drawn.fields.put("pay", pay);
            more.addView(pay);
            String payProblem = host.problemAt("pay");
            if (payProblem != null) {
                more.addView(errorLine(ctx, payProblem));
            }
        }

        // The timeout is built directly rather than through limitField, because it is a plain
        // number of minutes, not a money amount.
        CloudUi.Field minutes = CloudUi.field(ctx, CloudWords.limitLabel(ctx, "approvalTimeoutMin"),
            String.valueOf(cfg.approvalTimeoutMin()), null, InputType.TYPE_CLASS_NUMBER);
        // Two digits at most, so 0 to 99 can be typed.
        minutes.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        minutes.setHelp(ctx.getString(R.string.projects_plus_limit_timeout_help));
        // A refusal from the server, in the FIELD it is about.
        String timeoutProblem = host.problemAt("limits.approvalTimeoutMin");
        if (timeoutProblem != null) {
            minutes.setError(timeoutProblem);
        }
        minutes.input.addTextChangedListener(watcher(() -> {
            // With 0 as the fallback, text that does not parse is written to the draft as 0 rather
            // than removed.
            int value = CloudRowSheet.number(minutes.value(), 0);
            cfg.setLimit("approvalTimeoutMin", (long) value);
            host.changed();
        }));
        // The view returned after unit() is the one that is registered and added.
        LinearLayout minutesView = minutes.unit(ctx.getString(R.string.projects_plus_limit_minutes)).view;
        drawn.fields.put("limits.approvalTimeoutMin", minutesView);
        more.addView(minutesView);
    }

    private static TextView help(Context ctx, int textRes) {
        // What a switch above it does, written under the switch in a smaller line in the quiet
        // ink.
        TextView line = CloudUi.text(ctx, ctx.getString(textRes), 13, R.color.projects_ash_400, false);
        line.setPadding(CloudUi.dp(ctx, 16), 0, CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 12));
        return line;
    }

    /**
     * Draws the chat question. First comes the ads switch and, when ads are on and the server sent
     * a preview, the cadence, any stop or warning, and sample lines. Then the order menu where the
     * rules allow it, the writing-first switch, and an advanced block with chat scanning.
     */
    private static void chat(LinearLayout col, Host host, Drawn drawn, boolean advancedOpen) {
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        CloudModel.PlusDoc doc = host.doc();

        // What the server says the ads would look like; null from a server that cannot say.
        PlusModel.AdPreview preview = doc == null ? null : doc.adPreview;

        LinearLayout adGroup = CloudUi.group(ctx);
        // Turning ads on or off rebuilds the page, because the whole preview section below depends
        // on cfg.ads().
        SwitchCompat ads = CloudUi.toggle(ctx, ctx.getString(R.string.projects_ads_switch), cfg.ads(), on -> {
            cfg.setAds(on);
            host.changed();
            host.rebuild();
        });
        adGroup.addView(ads);
        // An older server cannot show any of this, so the switch is disabled there.
        if (doc != null && preview == null) {
            ads.setEnabled(false);
            ads.setAlpha(0.45f);
            adGroup.addView(help(ctx, R.string.projects_ads_old_service));
        }
        col.addView(adGroup);

        if (cfg.ads() && preview != null) {
            long now = host.service().nowSeconds();

            col.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_ads_how)));

            // How often, out of the gaps on offer. Gaps below the server's floor are shown but
            // disabled.
            int[] options = PlusConfig.AD_EVERY;
            Integer cadence = cfg.adEveryMin();
            // The starting request is the saved cadence, or 60 when unset, raised to the server's
            // floor. The loop runs from the end and keeps overwriting pick, so it ends on the
            // first option at or above the request; if none is, the last option stays. With
            // options 30, 45, 60 and 120 and a floor of 50, a saved 45 requests 50 and selects 60.
            int requested = Math.max(cadence == null ? 60 : cadence, preview.floorMin);
            int pick = options.length - 1;
            for (int i = options.length - 1; i >= 0; i--) {
                if (options[i] >= requested) {
                    pick = i;
                }
            }
            // The four labels are read by position against AD_EVERY, so the two arrays must have
            // the same length and order.
            int[] cadenceLabels = {R.string.projects_ads_every_30, R.string.projects_ads_every_45,
                R.string.projects_ads_every_60, R.string.projects_ads_every_120};
            CharSequence[] newCadenceLabels = new CharSequence[options.length];
            for (int oi = 0; oi < options.length; oi++) {
                newCadenceLabels[oi] = ctx.getString(cadenceLabels[oi]);
            }
            LinearLayout cadenceGroup = CloudUi.segmented(ctx, newCadenceLabels, pick, i -> {
                // Guards taps on segments below the floor, in addition to the disabling done
                // below.
                if (options[i] < preview.floorMin) {
                    return;
                }
                cfg.setAdEveryMin(options[i]);
                host.changed();
            });
            boolean underFloor = false;
            // Stops at whichever runs out first, the options or the group's children.
            for (int i = 0; i < options.length && i < cadenceGroup.getChildCount(); i++) {
                if (options[i] < preview.floorMin) {
                    cadenceGroup.getChildAt(i).setEnabled(false);
                    cadenceGroup.getChildAt(i).setAlpha(0.45f);
                    underFloor = true;
                }
            }
            col.addView(cadenceGroup);
            // Only said when the floor is why an option cannot be taken.
            if (underFloor) {
                col.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_ads_floor,
                    everyWords(ctx, preview.floorMin))));
            }

            // A stop or a warning from the server is shown even though the switch is on.
            if (preview.stoppedToday) {
                col.addView(CloudUi.notice(ctx, R.drawable.projects_ic_hand_palm, R.color.projects_ash_300,
                    ctx.getString(R.string.projects_ads_stopped)));
            } else if (preview.warningAt != null) {
                // The today wording needs the warning to be under 86400 seconds old and on the
                // same calendar day. Any other warning gets the yesterday wording.
                String when = preview.warningAt > now - 86400L
                    && sameDay(preview.warningAt, now)
                    ? ctx.getString(R.string.projects_ads_today, CloudWords.at(ctx, preview.warningAt, now))
                    : ctx.getString(R.string.projects_ads_yesterday, CloudWords.at(ctx, preview.warningAt, now));
                col.addView(CloudUi.notice(ctx, R.drawable.projects_ic_warning_circle, R.color.projects_ash_300,
                    ctx.getString(R.string.projects_ads_warned, when, everyWords(ctx, preview.everyMin))));
            }

            // Exactly one of three follows: names still pending, no lines with a link to orders,
            // or the next-send label with a sample line.
            if (preview.namesPending) {
                col.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_ads_names_pending)));
            } else if (preview.lines.isEmpty()) {
                // Nothing to advertise yet; an order is the way out of it.
                col.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_ads_empty)));
                col.addView(CloudUi.textButton(ctx, ctx.getString(R.string.projects_ads_add_order),
                    view -> host.openOrders()), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // When the next one goes out: tomorrow after a stop, else the time if known.
                String next = ctx.getString(R.string.projects_ads_next);
                // After a stop, the tomorrow word is appended to the plain label. A known nextAt
                // replaces the label with a timed one, and otherwise the plain label stands.
                if (preview.stoppedToday) {
                    next += " " + ctx.getString(R.string.projects_ads_tomorrow);
                } else if (preview.nextAt != null) {
                    next = ctx.getString(R.string.projects_ads_next_at, CloudWords.at(ctx, preview.nextAt, now));
                }
                col.addView(CloudRowSheet.label(ctx, next));
                // A sample line from the server, with a button to cycle through the others.
                TextView sample = chatLine(ctx, preview.lines.get(0));
                col.addView(sample, CloudUi.matchWrap());
                TextView origin = CloudUi.text(ctx, ctx.getString(R.string.projects_setup_chat_caption),
                    12.5f, R.color.projects_ash_400, false);
                origin.setPadding(CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 4), CloudUi.dp(ctx, 8), 0);
                col.addView(origin);
                if (preview.lines.size() > 1) {
                    // at holds the index of the shown line. Each tap advances it modulo the count,
                    // so it wraps to the first line after the last.
                    int[] at = {0};
                    col.addView(CloudUi.textButton(ctx, ctx.getString(R.string.projects_ads_other), v -> {
                        at[0] = (at[0] + 1) % preview.lines.size();
                        sample.setText(preview.lines.get(at[0]));
                        Haptics.tick(v);
                    }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

            // The general note is left out while a stop or a warning is on screen, and also when
            // the empty-lines case was shown.
            if (!preview.stoppedToday && preview.warningAt == null
                && (preview.namesPending || !preview.lines.isEmpty())) {
                col.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_ads_note)));
            }
        }

        if (doc != null && doc.rules.orderMenu) {
            // was is read from the saved document's config through a fresh PlusConfig, independent
            // of the draft, and is passed to setOrderMenu with each new value.
            boolean was = new PlusConfig(doc.config).orderMenu();
            LinearLayout menuGroup = CloudUi.group(ctx);
            menuGroup.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_order_menu_switch),
                cfg.orderMenu(), on -> {
                    // Written against what was saved, not only what is on screen.
                    cfg.setOrderMenu(on, was);
                    host.changed();
                }));
            menuGroup.addView(help(ctx, R.string.projects_order_menu_help));
            LinearLayout.LayoutParams mp = CloudUi.matchWrap();
            mp.topMargin = CloudUi.dp(ctx, 12);
            col.addView(menuGroup, mp);
        }

        // Whether your AI is allowed to send a FIRST message.
        LinearLayout scanGroup = CloudUi.group(ctx);
        scanGroup.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_ads_write_sellers),
            cfg.proactivePm(), on -> {
                cfg.setProactivePm(on);
                host.changed();
            }));
        LinearLayout.LayoutParams scanGp = CloudUi.matchWrap();
        scanGp.topMargin = CloudUi.dp(ctx, 12);
        col.addView(scanGroup, scanGp);

        // Only chat scanning sits in this advanced block.
        LinearLayout more = advanced(col, host, drawn, "chat", advancedOpen);

        // Reading chat is a separate permission from writing first.
        LinearLayout scan = CloudUi.group(ctx);
        scan.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_ads_scan), cfg.scanChat(), on -> {
            cfg.setScanChat(on);
            host.changed();
        }));
        more.addView(scan);
    }

    private static boolean sameDay(long a, long b) {
        // Whether two moments fall on the same calendar day, in the device's clock.
        Calendar first = Calendar.getInstance();
        // Times are in seconds and are converted to milliseconds, and both Calendars use the
        // device's default time zone.
        first.setTimeInMillis(a * 1000L);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(b * 1000L);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
            && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    private static TextView chatLine(Context ctx, String text) {
        // A line the way it would arrive, on its own small card so it reads as a MESSAGE and not
        // a paragraph of this screen's copy.
        TextView line = CloudUi.text(ctx, text, 14.5f, R.color.projects_bone_100, false);
        line.setTypeface(CloudUi.font(ctx, R.font.figtree_regular));
        line.setPadding(CloudUi.dp(ctx, 12), CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 12), CloudUi.dp(ctx, 8));
        line.setBackgroundColor(0x6B000000);
        return line;
    }

    /**
     * Draws the talk question: the preset choice, the player-talk switch and a live sample
     * message. The advanced block then holds the intro, the tag, the language and the on-topic
     * switch.
     */
    private static void talk(LinearLayout col, Host host, Drawn drawn, boolean advancedOpen) {
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        CloudModel.PlusDoc doc = host.doc();

        col.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_plus_persona)));
        // The sample below changes with the choice; it is filled in once it exists.
        TextView[] sample = new TextView[1];
        col.addView(CloudUi.segmented(ctx, new CharSequence[]{ctx.getString(R.string.projects_plus_preset_friendly),
                ctx.getString(R.string.projects_plus_preset_brief), ctx.getString(R.string.projects_plus_preset_polite),
                ctx.getString(R.string.projects_plus_preset_playful)},
            index(PlusConfig.PRESETS, cfg.preset(), 2), i -> {
                cfg.setPreset(PlusConfig.PRESETS[i]);
                host.changed();
                sample(ctx, cfg, sample[0]);
            }));

        LinearLayout playerGroup = CloudUi.group(ctx);
        playerGroup.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_talk_player), cfg.playerTalk(), on -> {
            cfg.setPlayerTalk(on);
            host.changed();
            sample(ctx, cfg, sample[0]);
        }));
        playerGroup.addView(help(ctx, R.string.projects_talk_player_help));
        LinearLayout.LayoutParams ppad = CloudUi.matchWrap();
        ppad.topMargin = CloudUi.dp(ctx, 12);
        col.addView(playerGroup, ppad);

        // Shown rather than described.
        TextView preview = chatLine(ctx, "");
        sample[0] = preview;
        LinearLayout.LayoutParams sp = CloudUi.matchWrap();
        sp.topMargin = CloudUi.dp(ctx, 12);
        col.addView(preview, sp);
        TextView note = CloudUi.text(ctx, ctx.getString(R.string.projects_setup_pm_caption), 12.5f,
            R.color.projects_ash_400, false);
        note.setPadding(CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 4), CloudUi.dp(ctx, 8), 0);
        col.addView(note);
        // Fills the sample once it is attached, since the callbacks above could not reach it
        // before sample[0] was set.
        sample(ctx, cfg, preview);

        LinearLayout more = advanced(col, host, drawn, "talk", advancedOpen);

        CloudUi.Field intro = CloudUi.field(ctx, ctx.getString(R.string.projects_plus_intro), cfg.intro(),
            ctx.getString(R.string.projects_plus_intro_hint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The intro is capped at 60 characters, and the watcher stores it trimmed.
        intro.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        intro.setHelp(ctx.getString(R.string.projects_plus_intro_help));
        // doc.intro carries the server's text check for the intro, and a refusal under
        // persona.intro outranks it.
        judge(host, intro, doc == null ? null : doc.intro, "persona.intro");
        watch(intro.input, s -> {
            cfg.setIntro(s.trim());
            host.changed();
        });
        more.addView(intro.view);

        // The tag block shares the sample holder, so typing a tag updates the preview line.
        tag(more, host, sample);

        more.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_plus_lang)));
        // The codes are in the same order as the labels, and an unknown code selects auto.
        String[] langs = {"auto", "tr", "en"};
        LinearLayout langGroup = CloudUi.group(ctx);
        langGroup.addView(CloudUi.choices(ctx, new CharSequence[]{ctx.getString(R.string.projects_plus_lang_auto),
                ctx.getString(R.string.projects_plus_lang_tr), ctx.getString(R.string.projects_plus_lang_en)},
            index(langs, cfg.lang(), 0), true, i -> {
                cfg.setLang(langs[i]);
                host.changed();
            }));
        more.addView(langGroup);

        // Inverted on screen: the switch reads "on topic" while the config stores small talk.
        LinearLayout topicGroup = CloudUi.group(ctx);
        topicGroup.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_talk_on_topic), !cfg.smallTalk(), on -> {
            cfg.setSmallTalk(!on);
            host.changed();
        }));
        LinearLayout.LayoutParams tp = CloudUi.matchWrap();
        tp.topMargin = CloudUi.dp(ctx, 12);
        more.addView(topicGroup, tp);
    }

    /**
     * Draws the tag switch with its text field, which is visible only while the tag is on. Both
     * write through cfg.setTag(on, text) and then refresh the sample.
     */
    private static void tag(LinearLayout more, Host host, TextView[] sample) {
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();

        LinearLayout group = CloudUi.group(ctx);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(CloudUi.dp(ctx, 8), 0, CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 8));

        CloudUi.Field tag = CloudUi.field(ctx, ctx.getString(R.string.projects_tag_label),
            cfg.tagText(), "[AFK+]", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        tag.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        // What the server refused, in the field it is about.
        String tagProblem = host.problemAt("persona.prefix.text");
        if (tagProblem != null) {
            tag.setError(tagProblem);
        }
        watch(tag.input, s -> {
            // The draft keeps the raw, untrimmed text. The trimmed text is used only for the check
            // and the error.
            cfg.setTag(cfg.tagOn(), s);
            String typed = s.trim();
            // The local prefix check only runs while the tag is on.
            String problem = cfg.tagOn() ? PlusText.checkPrefix(typed, names(cfg)) : null;
            // An empty trimmed tag shows the empty wording, whatever reason the check gave.
            tag.setError(problem != null ? PlusWords.tagProblem(ctx, typed.isEmpty() ? "empty" : problem) : null);
            host.changed();
            sample(ctx, cfg, sample[0]);
        });
        body.addView(tag.view);

        body.setVisibility(cfg.tagOn() ? View.VISIBLE : View.GONE);
        group.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_tag_switch), cfg.tagOn(), on -> {
            // held is the tag to keep: the typed text, or [AFK+] when the field is blank.
            String held = tag.value().trim().isEmpty() ? "[AFK+]" : tag.value();
            // Switching off with a refused tag falls back to the saved one.
            PlusConfig saved = host.original();
            if (!on && PlusText.checkPrefix(held, names(cfg)) != null && saved != null) {
                held = saved.tagText();
            }
            // The draft is written before setText, so the watcher that setText triggers reads the
            // new on state. Any error that watcher sets is then cleared by setError(null).
            cfg.setTag(on, held);
            if (!held.equals(tag.value())) {
                tag.input.setText(held);
            }
            tag.setError(null);
            body.setVisibility(on ? View.VISIBLE : View.GONE);
            host.changed();
            sample(ctx, cfg, sample[0]);
        }));
        group.addView(body, CloudUi.matchWrap());
        LinearLayout.LayoutParams gp = CloudUi.matchWrap();
        gp.topMargin = CloudUi.dp(ctx, 12);
        more.addView(group, gp);
    }

    /**
     * Writes the preview message for the current preset and playerTalk choice. target is null
     * while talk() is still building, and then nothing happens.
     */
    private static void sample(Context ctx, PlusConfig cfg, TextView target) {
        if (target == null) {
            return;
        }
        // Written like a message somebody would actually receive, not like a label describing one.
        int at = index(PlusConfig.PRESETS, cfg.preset(), 2);
        // Both arrays follow the friendly, brief, polite, playful order of the segments, so at can
        // index either one.
        int[] words = cfg.playerTalk()
            ? new int[]{R.string.projects_talk_sample_friendly, R.string.projects_talk_sample_brief,
                R.string.projects_talk_sample_polite, R.string.projects_talk_sample_playful}
            : new int[]{R.string.projects_talk_plain_friendly, R.string.projects_talk_plain_brief,
                R.string.projects_talk_plain_polite, R.string.projects_talk_plain_playful};
        String message = ctx.getString(words[at]);
        // The tag leads the line only while it is on and passes the prefix check.
        String head = cfg.tagText().trim();
        if (cfg.tagOn() && PlusText.checkPrefix(head, names(cfg)) == null) {
            message = ChatText.clean(head) + " " + message;
        }
        target.setText(message);
    }

    /**
     * Returns trusted names followed by blocked names, since the prefix check is given both lists.
     */
    private static List<String> names(PlusConfig cfg) {
        List<String> all = new ArrayList<>();
        all.addAll(cfg.friends());
        all.addAll(cfg.blocked());
        return all;
    }

    private static void judge(Host host, CloudUi.Field field, CloudModel.Judge result, String key) {
        // A server refusal for the field comes first, then the text check's state.
        String problem = host.problemAt(key);
        if (problem != null) {
            field.setError(problem);
            return;
        }
        // A missing check result, or one with no state, leaves the caller's help caption
        // untouched.
        if (result == null || result.state == null) {
            return;
        }
        Context ctx = host.ctx();
        if ("pending".equals(result.state)) {
            // A notice, not a refusal: the check is not done yet.
            field.setHelp(ctx.getString(R.string.projects_plus_judge_pending));
        } else if (!"ok".equals(result.state)) {
            // Any state other than pending or ok is treated as a refusal, worded from its reason.
            // An ok state sets nothing.
            field.setError(CloudWords.judgeText(ctx, result.reason));
        }
    }

    /**
     * Draws the who question: the scope choice, the who-mode segments with the trusted list when
     * the mode is friends, the away switch, the status choices with a free-text status, and the
     * blocked list.
     */
    private static void who(LinearLayout col, Host host) {
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        CloudModel.PlusDoc doc = host.doc();

        col.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_plus_scope)));
        // An unknown scope selects trade, position 1, which matches what answer() says for an
        // unknown scope.
        String[] scopes = {"all", "trade", "off"};
        LinearLayout scope = CloudUi.group(ctx);
        scope.addView(CloudUi.choices(ctx, new CharSequence[]{ctx.getString(R.string.projects_plus_scope_all),
                ctx.getString(R.string.projects_plus_scope_trade), ctx.getString(R.string.projects_plus_scope_off)},
            index(scopes, cfg.scope(), 1), true, i -> {
                cfg.setScope(scopes[i]);
                host.changed();
            }));
        col.addView(scope);

        col.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_fine_who)));
        LinearLayout who = CloudUi.segmented(ctx,
            new CharSequence[]{ctx.getString(R.string.projects_fine_who_all),
                ctx.getString(R.string.projects_fine_who_friends)},
            "friends".equals(cfg.whoMode()) ? 1 : 0,
            i -> {
                // The trusted list is kept when switching modes, and the page is rebuilt so the
                // list appears or disappears.
                String mode = i == 1 ? "friends" : "all";
                cfg.setWho(mode, cfg.friends());
                host.changed();
                host.rebuild();
            });
        col.addView(who);

        if ("friends".equals(cfg.whoMode())) {
            names(col, host, true);
        }

        LinearLayout awayGroup = CloudUi.group(ctx);
        awayGroup.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_plus_away), cfg.away(), on -> {
            cfg.setAway(on);
            host.changed();
        }));
        LinearLayout.LayoutParams gp = CloudUi.matchWrap();
        gp.topMargin = CloudUi.dp(ctx, 12);
        col.addView(awayGroup, gp);

        col.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_plus_status)));
        String[] statuses = PlusConfig.STATUS_PRESETS;
        CharSequence[] labels = {ctx.getString(R.string.projects_plus_status_back_soon),
            ctx.getString(R.string.projects_plus_status_back_evening),
            ctx.getString(R.string.projects_plus_status_back_tomorrow),
            ctx.getString(R.string.projects_plus_status_weekend),
            ctx.getString(R.string.projects_plus_status_busy),
            ctx.getString(R.string.projects_plus_status_own)};

        // An empty status selects nothing; a typed one selects the last choice, "own".
        String preset = cfg.statusPreset();
        // picked is -1 for no selection, an index into statuses for a preset, or statuses.length
        // for own text, which is the position of the last label. A preset that is not in statuses
        // also gives -1.
        int picked = preset != null
            ? index(statuses, preset, -1)
            : cfg.status().isEmpty() ? -1 : statuses.length;

        LinearLayout ownBody = new LinearLayout(ctx);
        ownBody.setOrientation(LinearLayout.VERTICAL);
        CloudUi.Field ownStatus = CloudUi.field(ctx, ctx.getString(R.string.projects_plus_status_own),
            cfg.status(), ctx.getString(R.string.projects_plus_status_hint),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ownStatus.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        judge(host, ownStatus, doc == null ? null : doc.status, "persona.status");
        // Typing only counts while no preset is chosen.
        watch(ownStatus.input, s -> {
            if (cfg.statusPreset() != null) {
                return;
            }
            cfg.setStatus(s.trim());
            host.changed();
        });
        ownBody.addView(ownStatus.view);
        // The own-status field is visible only while own text is the choice.
        ownBody.setVisibility(picked == statuses.length ? View.VISIBLE : View.GONE);

        LinearLayout statusGroup = CloudUi.group(ctx);
        statusGroup.addView(CloudUi.choices(ctx, labels, picked, true, i -> {
            // Choosing a preset hides the field but leaves the typed status in it. Choosing own
            // clears the preset and writes the field's current text as the status.
            if (i < statuses.length) {
                cfg.setStatusPreset(statuses[i]);
                ownBody.setVisibility(View.GONE);
            } else {
                cfg.setStatusPreset(null);
                cfg.setStatus(ownStatus.value().trim());
                ownBody.setVisibility(View.VISIBLE);
                ownStatus.input.requestFocus();
            }
            host.changed();
        }));
        col.addView(statusGroup);
        col.addView(ownBody, CloudUi.matchWrap());

        col.addView(CloudUi.section(ctx, ctx.getString(R.string.projects_plus_blocked)));
        names(col, host, false);
    }

    private static void names(LinearLayout col, Host host, boolean granted) {
        // The trusted list or the blocked list, with a field to add a name to it.
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        List<String> list = new ArrayList<>(granted ? cfg.friends() : cfg.blocked());
        if (list.isEmpty()) {
            col.addView(CloudUi.note(ctx, ctx.getString(granted
                ? R.string.projects_fine_friends_empty
                : R.string.projects_plus_blocked_empty)));
        } else {
            LinearLayout group = CloudUi.group(ctx);
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i);
                if (i > 0) {
                    group.addView(CloudUi.textDivider(ctx));
                }
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(CloudUi.dp(ctx, 52));
                row.setPadding(CloudUi.dp(ctx, 16), 0, CloudUi.dp(ctx, 4), 0);
                row.addView(CloudUi.text(ctx, name, 15, R.color.projects_bone_100, false),
                    CloudUi.weight(1));
                // What the server objected to in exactly this name, kept beside its row.
                if (granted) {
                    // Per-name refusals are keyed by position; for example, the third trusted name
                    // is who.friends[2]. Blocked names get no per-row problem.
                    String problem = host.problemAt("who.friends[" + i + "]");
                    if (problem != null) {
                        row.addView(CloudUi.text(ctx, problem, 12.5f, R.color.projects_flare_400, false));
                    }
                }
                Button drop = CloudUi.textButton(ctx,
                    ctx.getString(granted ? R.string.projects_fine_friends_remove_short
                        : R.string.projects_plus_unblock), view -> {
                    // Removal reads the draft's current list rather than the copy drawn, drops the
                    // first exact match of the name, and then rebuilds the page.
                    List<String> shrunk = new ArrayList<>(granted ? cfg.friends() : cfg.blocked());
                    shrunk.remove(name);
                    if (granted) {
                        cfg.setWho("friends", shrunk);
                    } else {
                        cfg.setBlocked(shrunk);
                    }
                    Haptics.tick(view);
                    host.changed();
                    host.rebuild();
                });
                drop.setContentDescription(granted
                    ? ctx.getString(R.string.projects_fine_friends_remove, name)
                    : ctx.getString(R.string.projects_plus_unblock) + ", " + name);
                row.addView(drop);
                group.addView(row, CloudUi.matchWrap());
            }
            col.addView(group);
        }

        // At the cap, adding is not offered at all.
        int cap = granted ? 50 : 100;
        // A blocked list at its cap just loses the add row with no note, while a trusted list
        // states the cap through a plurals string.
        if (list.size() >= cap) {
            if (granted) {
                col.addView(CloudUi.note(ctx, ctx.getResources().getQuantityString(
                    R.plurals.projects_fine_friends_full, cap, cap)));
            }
            return;
        }

        LinearLayout addRow = new LinearLayout(ctx);
        addRow.setOrientation(LinearLayout.HORIZONTAL);
        addRow.setGravity(Gravity.BOTTOM);
        CloudUi.Field add = CloudUi.field(ctx, ctx.getString(granted
                ? R.string.projects_fine_friends_add
                : R.string.projects_plus_blocked_add), null, ctx.getString(granted
                ? R.string.projects_fine_friends_hint
                : R.string.projects_plus_blocked_hint),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Names are limited to 16 characters as typed.
        add.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        // Whatever the server already objected to about this list.
        String refused = host.problemAt(granted ? "who.friends" : "blocked");
        if (refused != null) {
            add.setError(refused);
        }
        addRow.addView(add.view, CloudUi.weight(1));
        CloudUi.Field field = add;
        Button put = CloudUi.button(ctx, ctx.getString(granted
                ? R.string.projects_fine_friends_add
                : R.string.projects_plus_blocked_add),
            false, view -> {
                String name = field.value().trim();
                // Only the shape of the name is checked here.
                if (!CloudEdit.isGameName(name)) {
                    field.setError(ctx.getString(granted
                        ? R.string.projects_fine_friends_format
                        : R.string.projects_cloud_issue_name));
                    Haptics.reject(view);
                    return;
                }
                // Duplicates are matched ignoring case. Only the trusted side puts a message in
                // the field; the blocked side just rejects with haptics.
                for (String held : granted ? cfg.friends() : cfg.blocked()) {
                    if (held.equalsIgnoreCase(name)) {
                        if (granted) {
                            field.setError(ctx.getString(R.string.projects_fine_friends_duplicate));
                        }
                        Haptics.reject(view);
                        return;
                    }
                }
                // A blocked name cannot also be trusted.
                if (granted) {
                    for (String muted : cfg.blocked()) {
                        if (muted.equalsIgnoreCase(name)) {
                            field.setError(ctx.getString(R.string.projects_fine_friends_blocked));
                            Haptics.reject(view);
                            return;
                        }
                    }
                }
                // The trimmed name is appended to a copy of the draft's list, and the rebuild
                // redraws both the rows and this add row.
                List<String> grown = new ArrayList<>(granted ? cfg.friends() : cfg.blocked());
                grown.add(name);
                if (granted) {
                    cfg.setWho("friends", grown);
                } else {
                    cfg.setBlocked(grown);
                }
                Haptics.confirm(view);
                host.changed();
                host.rebuild();
            });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.setMarginStart(CloudUi.dp(ctx, 4));
        bp.bottomMargin = CloudUi.dp(ctx, 2);
        addRow.addView(put, bp);
        col.addView(addRow, CloudUi.matchWrap());
        // The field's own label is hidden, because the button beside it carries the same add
        // wording.
        field.label.setVisibility(View.GONE);
    }

    /**
     * Draws the other question: the saver choice and the daily report time, each only where the
     * service offers that feature, so the page can be empty.
     */
    private static void other(LinearLayout col, Host host) {
        Context ctx = host.ctx();
        PlusConfig cfg = host.edit();
        CloudService service = host.service();

        // The saver threshold, where the service offers it.
        if (service.plusFeature("saver")) {
            col.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_plus_saver)));
            Integer saver = cfg.saveAt();
            // The segments map to 80, 50 and off. Null selects off and 80 selects the first
            // segment. Any other saved value, such as 65, selects the 50 segment without rewriting
            // the draft until a segment is tapped.
            int at = saver == null ? 2 : saver == 80 ? 0 : 1;
            LinearLayout group = CloudUi.segmented(ctx, new CharSequence[]{
                    ctx.getString(R.string.projects_plus_saver_80),
                    ctx.getString(R.string.projects_plus_saver_50),
                    ctx.getString(R.string.projects_plus_saver_off)},
                at, i -> {
                    Integer value = i == 0 ? Integer.valueOf(80) : i == 1 ? Integer.valueOf(50) : null;
                    cfg.setSaveAt(value);
                    host.changed();
                });
            col.addView(group);
        }

        // The time of the daily report, where the service offers it.
        if (service.plusFeature("report")) {
            LinearLayout report = CloudUi.group(ctx);
            // A one-element array lets the click handler reach its own row, so it can write the
            // picked time into the row's value text.
            CloudUi.Row[] row = new CloudUi.Row[1];
            row[0] = CloudUi.valueRow(ctx, ctx.getString(R.string.projects_plus_summary_at),
                cfg.summaryAt(), view -> pickTime(host.activity(), cfg.summaryAt(), at -> {
                    cfg.setSummaryAt(at);
                    row[0].count.setText(at);
                    host.changed();
                }));
            ImageView chevron = new ImageView(ctx);
            chevron.setImageResource(R.drawable.projects_ic_caret_right);
            chevron.setImageTintList(ColorStateList.valueOf(
                CloudUi.color(ctx, R.color.projects_ash_400)));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                CloudUi.dp(ctx, 20), CloudUi.dp(ctx, 20));
            cp.setMarginStart(CloudUi.dp(ctx, 6));
            row[0].view.addView(chevron, cp);
            report.addView(row[0].view);
            LinearLayout.LayoutParams rp = CloudUi.matchWrap();
            rp.topMargin = CloudUi.dp(ctx, 16);
            col.addView(report, rp);
        }
    }

    private static void pickTime(Activity activity, String current, Picked picked) {
        // 24-hour clock, written back as HH:mm.
        int hour = 21;
        int minute = 0;
        try {
            // Reads the fixed positions of HH:mm; for example, 07:30 opens the picker at 7 and 30.
            // A null, short or non-numeric value throws and is caught. If only the minutes fail,
            // the parsed hour is kept with minute 0.
            hour = Integer.parseInt(current.substring(0, 2));
            minute = Integer.parseInt(current.substring(3, 5));
        } catch (RuntimeException ignored) {
            // An unreadable value opens the picker at 21:00.
        }
        // Locale.ROOT keeps the digits ASCII whatever the device locale, and %02d pads single
        // digits, so 9:05 is written as 09:05.
        new TimePickerDialog(activity, (dialog, h, m) -> picked.picked(
            String.format(Locale.ROOT, "%02d:%02d", h, m)), hour, minute, true).show();
    }

    /**
     * What the editors need from the screen that hosts them. Every editor writes into edit() and
     * then calls changed(), and alive() is checked before a network reply touches the screen.
     */
    interface Host {
        Context ctx();
        Activity activity();
        boolean alive();
        String accountId();
        CloudService service();
        /** What is saved. */
        PlusConfig original();
        /** The draft being edited. */
        PlusConfig edit();
        CloudModel.PlusDoc doc();
        /** The server's refusal of an unsaved field, keyed by the path it refused, or null. */
        String problemAt(String path);
        void changed();
        /** Redraw the editors, for when the SHAPE of what is on screen needs to change because of
            a change, and not only the values written into it. */
        void rebuild();
        void problem(CloudProblem problem, View anchor);
        void toast(CharSequence message);
        void openOrders();
        /**
         * The pause-buying flag that the money switch reads and writes. It is true while that
         * switch is off.
         */
        boolean notNow();
        void setNotNow(boolean value);
    }

    /**
     * Receives the picked time as HH:mm.
     */
    private interface Picked {
        void picked(String value);
    }

    /** The views drawn for each field key, so a named field can be scrolled to. */
    static final class Drawn {
        /**
         * The keys are the server paths used by problemAt, such as limits.perDealMax, authority,
         * pay and trade.currency.
         */
        final Map<String, View> fields = new HashMap<>();
        /** The advanced block of each question. */
        final Map<String, View> advanced = new HashMap<>();
    }
}
