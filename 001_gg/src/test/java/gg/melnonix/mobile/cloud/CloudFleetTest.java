/*
 * Tests the cloud home row and the fleet screen it opens, against CloudTestBed's fake cloud and
 * signed-in user. Most tests add accounts, open the fleet through openFleet and find rows by their
 * visible names; rowOf climbs from a name's text to its long-clickable row. Covered are the home
 * row's summary, per-row state, the empty fleet, long-press selection with a bulk start and its
 * summary, maintenance mode, and malformed replies that must not hide or break the fleet. Also
 * covered are signing in from a signed-out fleet through a scripted browser, and copying settings
 * with a sealed command typed again for the target.
 */
package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.ui.CloudFragment;
import gg.melnonix.mobile.social.SessionStore;
import gg.melnonix.mobile.social.SocialLinkActivity;
import gg.melnonix.mobile.social.SocialService;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home row and the fleet screen it opens, with the live status of each account. */
@RunWith(RobolectricTestRunner.class)
public class CloudFleetTest {
    private CloudTestBed bed;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    @Test
    public void homeRowOpensTheFleetWithLiveStatus() {
        String a = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        bed.cloud.addAccount(bed.user, "Mira_two", "play.example.net", "plain");
        bed.launch();
        View home = bed.launcher.findViewById(R.id.projects_cloud_row);
        TextView line = bed.launcher.findViewById(R.id.projects_cloud_row_line);
        // The row is shown and filled only after the cloud answers, so both conditions are awaited
        // together.
        until(() -> home.getVisibility() == View.VISIBLE && line.getText().length() > 0);
        // The line's actual text is the failure message, so a mismatch shows what the row said.
        assertTrue(line.getText().toString(), line.getText().toString().contains(CloudTestBed.string(R.string.projects_cloud_home_none_in_game)));

        home.performClick();
        CloudTestBed.settle();
        assertTrue(bed.shown() instanceof CloudFragment);
        View fleet = bed.shown().requireView();
        until(() -> text(fleet, "Mira_afk") != null);
        assertNotNull(text(fleet, "Mira_two"));
    }

    @Test
    public void eachRowSaysItsState() throws Exception {
        String a = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        String b = bed.cloud.addAccount(bed.user, "Mira_two", "play.example.net", "plain");
        // One account is running and the other expired, so both state words must be on the fleet
        // at once.
        bed.start(a);
        bed.cloud.expire(b);
        View fleet = openFleet();
        until(() -> text(fleet, CloudTestBed.string(R.string.projects_cloud_state_running_now)) != null
                && text(fleet, CloudTestBed.string(R.string.projects_cloud_state_expired)) != null);
    }

    @Test
    public void anEmptyFleetPointsToTheSite() {
        bed.launch();
        View button = bed.launcher.findViewById(R.id.cloud_button);
        // With no accounts, the home row stays hidden and the menu's cloud button is the way in.
        until(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        CloudTestBed.settle();
        View fleet = bed.shown().requireView();
        until(() -> text(fleet, CloudTestBed.string(R.string.projects_cloud_empty_title)) != null);
        assertNotNull(text(fleet, CloudTestBed.string(R.string.projects_cloud_start_site)));
    }

    @Test
    public void longPressSelectsAccountsAndStartsThemTogether() {
        String a = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        String b = bed.cloud.addAccount(bed.user, "Mira_two", "play.example.net", "plain");
        View fleet = openFleet();
        View bar = fleet.findViewById(R.id.projects_cloud_bottom);
        rowOf(fleet, "Mira_two");
        // rowOf on the second name first makes sure the list is drawn; with no selection yet, the
        // bottom bar is hidden.
        assertEquals(View.GONE, bar.getVisibility());
        // A long press starts selection and shows the bar, after which a plain click adds the
        // second row.
        rowOf(fleet, "Mira_afk").performLongClick();
        CloudTestBed.settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        rowOf(fleet, "Mira_two").performClick();
        CloudTestBed.settle();
        tap(bed.shown().requireView(), CloudTestBed.string(R.string.projects_cloud_start));
        // Both accounts' live state on the cloud must read online, proving the bulk start reached
        // each one.
        until(() -> "online".equals(bed.cloud.account(a).getAsJsonObject("live").get("state").getAsString())
                && "online".equals(bed.cloud.account(b).getAsJsonObject("live").get("state").getAsString()));
        // The plural is chosen by 2 and formatted with 2, giving the exact summary the screen must
        // say.
        String started = bed.launcher.getResources().getQuantityString(R.plurals.projects_feat_bulk_started, 2, 2);
        until(() -> bed.said(started));
    }

    @Test
    public void aBulkStartSaysWhichFailedBecauseItsAccountExpired() {
        String a = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        String b = bed.cloud.addAccount(bed.user, "Mira_two", "play.example.net", "plain");
        bed.cloud.expire(b);
        View fleet = openFleet();
        rowOf(fleet, "Mira_afk").performLongClick();
        CloudTestBed.settle();
        rowOf(fleet, "Mira_two").performClick();
        CloudTestBed.settle();
        tap(bed.shown().requireView(), CloudTestBed.string(R.string.projects_cloud_start));
        // The plural is chosen by 1, and the arguments 1, 1 and the expired reason text fill it,
        // so the message must give the counts and name expiry as the reason.
        String some = bed.launcher.getResources().getQuantityString(R.plurals.projects_feat_bulk_started_some, 1, 1, 1,
                CloudTestBed.string(R.string.projects_feat_bulk_reason_expired));
        until(() -> bed.said(some));
    }

    @Test
    public void maintenanceIsSaidOnTheRowAndTheFleet() {
        bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        // The two messages given to mode are different texts, and the fleet may show either, so
        // either one passes below.
        bed.cloud.mode("paused", "Bakım var", "Under maintenance");
        bed.launch();
        TextView line = bed.launcher.findViewById(R.id.projects_cloud_row_line);
        until(() -> CloudTestBed.string(R.string.projects_cloud_home_maintenance).equals(line.getText().toString()));
        bed.launcher.findViewById(R.id.projects_cloud_row).performClick();
        CloudTestBed.settle();
        View fleet = bed.shown().requireView();
        until(() -> text(fleet, "Bakım var") != null || text(fleet, "Under maintenance") != null);
    }

    @Test
    public void aMalformedOfferLeavesTheRememberedServiceReadingTheFleet() {
        bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        // An earlier run found the service on; this run's first offer comes back malformed.
        new CloudPrefs(RuntimeEnvironment.getApplication()).setOffer(true, false);
        // Names a request whose reply the fake cloud sends malformed.
        bed.cloud.malformed.add("offer");
        bed.launch();
        View home = bed.launcher.findViewById(R.id.projects_cloud_row);
        // The remembered offer must still show the row despite the bad reply.
        until(() -> home.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMalformedAccountListFailsTheLoadAndTheFleetReadsItAgain() {
        bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        bed.cloud.malformed.add("accounts");
        bed.launch();
        CloudService cloud = CloudService.get(bed.launcher);
        // The failed load is awaited first, so the fleet opened afterwards must read the accounts
        // again rather than reuse the failure.
        until(() -> cloud.load() == CloudService.Load.FAILED);
        View button = bed.launcher.findViewById(R.id.cloud_button);
        until(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        CloudTestBed.settle();
        View fleet = bed.shown().requireView();
        until(() -> text(fleet, "Mira_afk") != null);
    }

    @Test
    public void signingInFromTheSignedOutFleetShowsItsAccounts() throws Exception {
        bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        // The friends feature is switched on because the signed-out fleet's sign-in goes through
        // it.
        bed.friendsOn();
        // Saving a session of nulls to the debug session file leaves the app signed out when it
        // launches.
        new SessionStore(org.robolectric.RuntimeEnvironment.getApplication(), "session-debug.json").save(null, null, null, null);
        bed.launch();
        View button = bed.launcher.findViewById(R.id.cloud_button);
        until(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        CloudTestBed.settle();
        View fleet = bed.shown().requireView();
        until(() -> text(fleet, CloudTestBed.string(R.string.projects_social_sign_in)) != null);
        // Signed out, the fleet hides the bottom bar.
        assertEquals(View.GONE, fleet.findViewById(R.id.projects_cloud_bottom).getVisibility());

        tap(fleet, CloudTestBed.string(R.string.projects_social_sign_in));
        Intent[] page = new Intent[1];
        // Each poll takes the next started activity until one carries an http or https URI. It is
        // stored in a one-element array so it can be read after the lambda.
        until(() -> (page[0] = shadowOf(bed.launcher).getNextStartedActivity()) != null && page[0].getData() != null
                && page[0].getData().getScheme().startsWith("http"));
        // The launcher is paused and stopped as when a browser comes to the front. The link
        // activity then opens with the URL the scripted browser ends on, and the launcher is
        // brought back.
        bed.controller.pause().stop();
        Robolectric.buildActivity(SocialLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(browse(page[0].getData().toString(), "Mira")))).setup();
        bed.controller.restart().resume();
        // The link lands on the friends screen, as every sign-in does; back at the main menu, the cloud row
        // opens the fleet of the account just signed in.
        until(() -> SocialService.get(bed.launcher).signedIn() && !(bed.shown() instanceof CloudFragment));
        // Back from the friends screen returns to the main menu, where the cloud row must reappear
        // for the new session.
        bed.launcher.getOnBackPressedDispatcher().onBackPressed();
        until(() -> bed.launcher.findViewById(R.id.projects_cloud_row) != null
                && bed.launcher.findViewById(R.id.projects_cloud_row).getVisibility() == View.VISIBLE);
        bed.launcher.findViewById(R.id.projects_cloud_row).performClick();
        CloudTestBed.settle();
        until(() -> bed.shown() instanceof CloudFragment && text(bed.shown().requireView(), "Mira_afk") != null);
    }

    /** What a browser does on the social sign-in page: gives the name, follows on to the app's link. */
    private static String browse(String url, String name) throws Exception {
        // Redirects are not followed, so the finish reply's Location header, the app's link, can
        // be returned instead of fetched.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        // The first GET loads the sign-in page as a browser would; its body is closed unread.
        browser.newCall(new Request.Builder().url(url).build()).execute().close();
        // The challenge is copied from the given URL's query so the finish request answers the
        // same sign-in.
        FormBody form = new FormBody.Builder().add("challenge", Uri.parse(url).getQueryParameter("challenge"))
                .add("name", name).add("answer", "allow").build();
        // The URL is cut just before v1/auth/ and v1/auth/finish is appended, so base +
        // v1/auth/start?challenge=x becomes base + v1/auth/finish. A URL without v1/auth/ makes
        // indexOf return -1 and substring throw.
        String finish = url.substring(0, url.indexOf("v1/auth/")) + "v1/auth/finish";
        try (Response done = browser.newCall(new Request.Builder().url(finish).post(form).build()).execute()) {
            // The response is closed by try-with-resources once the header is read; null comes
            // back if no Location was sent.
            return done.header("Location");
        }
    }

    static void dump(View v, String in) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(in + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " en=" + v.isEnabled() + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), in + "  ");
    }

    /**
     * Launches, waits for the home row to show, opens the fleet and returns the fragment's root
     * view.
     */
    private View openFleet() {
        bed.launch();
        View home = bed.launcher.findViewById(R.id.projects_cloud_row);
        until(() -> home.getVisibility() == View.VISIBLE);
        home.performClick();
        CloudTestBed.settle();
        return bed.shown().requireView();
    }

    /**
     * Waits for the name, then climbs parents until it reaches a long-clickable view, the row
     * itself. The loop assumes such an ancestor exists.
     */
    private static View rowOf(View fleet, String name) {
        until(() -> text(fleet, name) != null);
        View v = text(fleet, name);
        while (!v.isLongClickable()) v = (View) v.getParent();
        return v;
    }

    @Test
    public void settingsAreCopiedToAnotherAccountWithItsSecretTypedAgain() throws Exception {
        String a = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        String b = bed.cloud.addAccount(bed.user, "Mira_two", "other.example.net", "plain");
        // The API is called directly, with a logger that ignores lines, to give the source account
        // a sealed command before the screen opens.
        CloudApi api = new CloudApi(bed.cloud.base(), "test", line -> { });
        CloudModel.Account source = api.account(bed.token, a);
        // The seal's associated data includes the user, the source account, "c2" and the source
        // server. The target differs in account and server, and the copy below asks for its secret
        // afresh.
        String sealed = CloudSeal.seal(api.vaultKey(), "/login pass1", CloudSeal.sealAad(bed.user, a, "c2", source.server));
        // The patch carries the account's current rev, read just above, along with a config
        // holding the sealed command.
        api.patchAccount(bed.token, a, source.rev, CloudRulesTest.config(sealed));

        View fleet = openFleet();
        rowOf(fleet, "Mira_afk").performLongClick();
        CloudTestBed.settle();
        rowOf(fleet, "Mira_two").performClick();
        CloudTestBed.settle();
        // Both accounts are selected; the copy asks in a sheet which one is the source.
        tap(bed.shown().requireView(), CloudTestBed.string(R.string.projects_feat_bulk_copy));
        tap(CloudTestBed.sheet(), "Mira_afk");
        // The label is formatted with the target's name and the command's first word, which is how
        // the sheet says which secret it needs.
        String label = CloudTestBed.string(R.string.projects_feat_copy_secret_for, "Mira_two", "/login");
        until(() -> text(CloudTestBed.sheet(), label) != null);
        // The sheet's input is found with an empty label; the new secret is typed for the target.
        CloudTestBed.input(CloudTestBed.sheet(), "").setText("/login pass2");
        tap(CloudTestBed.sheet(), CloudTestBed.string(R.string.projects_feat_copy_go));
        // The target must end with exactly one command, the copied one, before the summary is
        // awaited.
        until(() -> bed.cloud.account(b).getAsJsonObject("config").getAsJsonArray("commands").size() == 1);
        String copied = bed.launcher.getResources().getQuantityString(R.plurals.projects_feat_bulk_copied, 1, 1);
        until(() -> bed.said(copied));
    }
}
