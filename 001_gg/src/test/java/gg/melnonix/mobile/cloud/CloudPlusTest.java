/*
 * Exercises the Plus assistant's screens for an account on the "plus" plan, which is started
 * before every test. Each test either seeds the service (approvals, trades, player messages,
 * readiness, expiry) or edits a setting through a page opened from the account screen. It then
 * waits with until for the result in the service's stored config or account record, or on screen.
 * The final test calls CloudWords.relativeDay directly to check how a day boundary is worded.
 */
package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.input;
import static gg.melnonix.mobile.cloud.CloudTestBed.string;
import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import gg.melnonix.mobile.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Plus assistant's screens, each opened from the account page. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlusTest {
    private CloudTestBed bed;
    private String acct;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
        acct = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plus");
        bed.start(acct);
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    @Test
    public void aDealIsApprovedAndAPlayerAnsweredFromTheApprovals() {
        String deal = bed.cloud.addApproval(acct, "minecraft:diamond", 64, 2560, "Steve");
        bed.cloud.playerWrites(acct, "Steve", "got 64 diamonds for you");
        bed.openAccount("Mira_afk");
        View page = bed.door(string(R.string.projects_plus_approvals));
        // The card says the deal: 64 diamonds for 2,560.
        until(() -> text(page, "Steve ·") != null && text(page, "Steve ·").getText().toString().contains("2,560"));
        tap(page, string(R.string.projects_plus_approvals_approve));
        until(() -> "approved".equals(bed.cloud.approval(acct, deal).get("state").getAsString()));

        // After approval, the page lists the player's message; tapping that player's name opens
        // the reply thread.
        until(() -> text(bed.shown().requireView(), "got 64 diamonds for you") != null);
        tap(bed.shown().requireView(), "Steve");
        View thread = bed.shown().requireView();
        until(() -> input(thread, string(R.string.projects_plus_inbox_reply)) != null);
        input(thread, string(R.string.projects_plus_inbox_reply)).setText("deal, meet at spawn");
        // The send button is found by its content description rather than its text.
        CloudTestBed.described(thread, string(R.string.projects_plus_inbox_send)).performClick();
        // The reply must reach the service as a private message command addressed to the player.
        until(() -> bed.cloud.received.contains("/msg Steve deal, meet at spawn"));
    }

    @Test
    public void theReportSumsTheDeals() {
        // Two buys total 64 + 32 = 96 diamonds for 2,560 + 1,280 = 3,840; the iron sale is
        // separate.
        bed.cloud.trade(acct, "buy", "minecraft:diamond", 64, 2560, "Steve");
        bed.cloud.trade(acct, "buy", "minecraft:diamond", 32, 1280, "Alex");
        bed.cloud.trade(acct, "sell", "minecraft:iron_ingot", 10, 50, "Alex");
        bed.openAccount("Mira_afk");
        View page = bed.door(string(R.string.projects_plus_report));
        // 96 diamonds for 3,840 in all; and the receipts, one per deal.
        until(() -> text(page, "3,840") != null && text(page, "Alex") != null);
        // Item names come from the item-data service ("Iron Ingot", not the id's "Iron ingot").
        until(() -> text(page, "Iron Ingot") != null);
        // With trades recorded, the page must not show the no-trades text.
        assertEquals(null, text(page, string(R.string.projects_audit_no_trades_today)));
    }

    @Test
    public void anOrderWrittenInWordsIsSavedThroughItsForm() {
        bed.openAccount("Mira_afk");
        View page = bed.door(string(R.string.projects_plus_rules));
        until(() -> input(page, string(R.string.projects_plus_orders_hint)) != null);
        input(page, string(R.string.projects_plus_orders_hint)).setText("buy 64 diamonds for 40 each");
        tap(page, string(R.string.projects_plus_orders_check));
        // Checking the typed order opens a sheet that names the parsed item; saving from it stores
        // exactly one order.
        until(() -> CloudTestBed.sheetShown() && text(CloudTestBed.sheet(), "Diamond") != null);
        tap(CloudTestBed.sheet(), string(R.string.projects_card_save));
        until(() -> bed.cloud.plusConfig(acct).getAsJsonArray("orders").size() == 1);
        assertEquals("minecraft:diamond", bed.cloud.plusConfig(acct).getAsJsonArray("orders").get(0)
                .getAsJsonObject().get("item").getAsString());
        // Once saved, the order shows as still looking.
        until(() -> text(bed.shown().requireView(), string(R.string.projects_order_status_looking)) != null);
    }

    @Test
    public void theFirstSetupSavesTheAnswersAndStartsTheAssistant() {
        // plusReady puts the account at the start of first setup, so the account page offers to
        // begin.
        bed.cloud.plusReady(acct);
        View page = bed.openAccount("Mira_afk");
        until(() -> text(page, string(R.string.projects_plus_begin)) != null);
        tap(page, string(R.string.projects_plus_begin));
        // Steps 1 to 6 of 7 each wait for their step label and tap next; the tap on step 6 leads
        // to step 7, where begin is tapped instead.
        for (int step = 1; step < 7; step++) {
            String next = string(R.string.projects_plus_setup_step, step, 7);
            until(() -> text(bed.shown().requireView(), next) != null);
            tap(bed.shown().requireView(), string(R.string.projects_plus_setup_next));
        }
        tap(bed.shown().requireView(), string(R.string.projects_plus_begin));
        until(() -> "on".equals(bed.cloud.account(acct).getAsJsonObject("ai").get("state").getAsString()));
        // Finishing setup turns the assistant on and removes the ready flag from the stored
        // config.
        assertEquals(null, bed.cloud.plusConfig(acct).get("ready"));
    }

    @Test
    public void aQuestionIsAnsweredSavedAndThenRestoredFromTheHistory() {
        View page = bed.openAccount("Mira_afk");
        tap(page, string(R.string.projects_setup_q_who));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_plus_scope_trade)) != null);
        tap(bed.shown().requireView(), string(R.string.projects_plus_scope_trade));
        tap(bed.shown().requireView(), string(R.string.projects_cloud_settings_save));
        // The reply scope is saved as trade before the history is visited.
        until(() -> "trade".equals(scope()));

        bed.launcher.getOnBackPressedDispatcher().onBackPressed();
        CloudTestBed.settle();
        View history = bed.door(string(R.string.projects_plus_history));
        until(() -> text(history, string(R.string.projects_plus_history_restore)) != null);
        // Restore is tapped on the page and then confirmed in the sheet; the scope returns to
        // "all", its value before the edit.
        tap(history, string(R.string.projects_plus_history_restore));
        tap(CloudTestBed.sheet(), string(R.string.projects_plus_history_restore));
        until(() -> "all".equals(scope()));
    }

    @Test
    public void workingHoursAreSetOnTheSchedule() {
        View page = bed.openAccount("Mira_afk");
        tap(page, string(R.string.projects_setup_q_time));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_plus_schedule_switch)) != null);
        tap(bed.shown().requireView(), string(R.string.projects_plus_schedule_switch));
        tap(bed.shown().requireView(), string(R.string.projects_cloud_settings_save));
        // has is checked first because the schedule object is absent until the first save.
        until(() -> bed.cloud.plusConfig(acct).has("schedule")
                && bed.cloud.plusConfig(acct).getAsJsonObject("schedule").get("on").getAsBoolean());
    }

    @Test
    public void theActivityFeedShowsWhatTheAssistantDid() {
        bed.cloud.trade(acct, "buy", "minecraft:diamond", 64, 2560, "Steve");
        bed.cloud.playerWrites(acct, "Alex", "selling emeralds");
        View page = bed.openAccount("Mira_afk");
        // Taking up Alex's line used one of the hundred replies of five hours.
        until(() -> text(page, string(R.string.projects_plus_quota_used, "1%")) != null);
        View feed = bed.door(string(R.string.projects_plus_activity));
        until(() -> text(feed, "Steve") != null && text(feed, "Alex") != null);
    }

    @Test
    public void aPerDealLimitOverTheServersCapIsNotSaved() {
        View page = bed.openAccount("Mira_afk");
        tap(page, string(R.string.projects_setup_q_money));
        View money = bed.shown().requireView();
        // The per-deal limit field is found by its current value, 1,000.
        until(() -> input(money, "1,000") != null);
        input(money, "1,000").setText("250,000");
        tap(money, string(R.string.projects_cloud_settings_save));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_plus_problem_range)) != null);
        // A limit over the server's cap is refused on screen, and the stored limit stays at 1000.
        assertEquals(1000, bed.cloud.plusConfig(acct).getAsJsonObject("limits").get("perDealMax").getAsLong());
    }

    @Test
    public void anExpiredAccountsAssistantIsOffAndIsNotResumed() {
        // Once the account is expired, its assistant switch is shown off and turning it on is
        // refused with the expired error.
        bed.cloud.expire(acct);
        View page = bed.openAccount("Mira_afk");
        SwitchCompat assistant = (SwitchCompat) text(page, string(R.string.projects_plus_assistant_switch));
        assertFalse(assistant.isChecked());
        assistant.performClick();
        until(() -> bed.said(string(R.string.projects_cloud_error_expired)));
        assertEquals("off", bed.cloud.account(acct).getAsJsonObject("ai").get("state").getAsString());
    }

    @Test
    public void theWeeklyResetOnNewYearsDayIsTomorrowOnNewYearsEve() {
        // Calendar uses the default time zone; the time is set to 22:00 on the last day of a year.
        Calendar eve = Calendar.getInstance();
        eve.set(2024, Calendar.DECEMBER, 31, 22, 0, 0);
        long now = eve.getTimeInMillis() / 1000;
        // 1 January, 02:00.
        assertEquals(string(R.string.projects_cloud_tomorrow),
                CloudWords.relativeDay(RuntimeEnvironment.getApplication(), now + 4 * 3600, now));
    }

    /**
     * Reads the saved reply scope from the service's copy of the Plus config.
     */
    private String scope() {
        return bed.cloud.plusConfig(acct).getAsJsonObject("replies").get("scope").getAsString();
    }
}
