package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.social.ui.SocialSettingsFragment;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.voice.VoicePrefs;

import java.time.LocalDate;
import java.time.ZoneOffset;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The own status from the friends hub's me row, and the settings screen behind its gear. */
@RunWith(RobolectricTestRunner.class)
public class SocialSettingsTest {

    @Test
    public void setDoNotDisturbFromTheMeRowAndIgnoreAFriend() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            // Ana is added and befriended directly on the server, then given her own presence
            // socket so the test can see what the hub pushes to her.
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            SocialTests.Phone phone = app.phone(ana);
            // Tapping the own name in the me row opens the status choices.
            app.tap(SocialTests.text(app.activity(), "Deniz"));
            app.tap(app.text(R.string.projects_social_status_dnd));
            SocialTests.await(() -> "dnd".equals(app.service().state().me().status), "my status");
            assertEquals("dnd", app.server.profileOf(me).get("status").getAsString());
            // Ana's socket may first get older presence frames, or ones without a status, so
            // frames are read until one carries dnd.
            JsonObject seen;
            do {
                seen = phone.next("presence").getAsJsonObject("presence");
            } while (!seen.has("status") || !"dnd".equals(seen.get("status").getAsString()));

            // The content config turns socNext on: Ana ignored from her menu, and let go from settings.
            app.content.config.getAsJsonObject("features").addProperty("socNext", true);
            // publish followed by a forced refresh reloads the config; the await then waits until
            // IgnoreList reads the feature as on.
            app.content.publish();
            ProjectsContent.refresh(app.activity(), true);
            SocialTests.await(() -> IgnoreList.on(app.activity()), "the ignore list on");
            // The settings entry that lets Ana go is labelled with projects_ignore_remove followed
            // by ": Ana".
            app.menu("Ana", R.string.projects_ignore_add);
            assertTrue(IgnoreList.ignored(app.activity(), ana));
            app.tap(app.described(R.string.projects_social_settings));
            app.tap(SocialTests.text(app.activity(), app.activity().getString(R.string.projects_ignore_remove) + ": Ana"));
            assertFalse(IgnoreList.ignored(app.activity(), ana));
        }
    }

    @Test
    public void privacySwitchAndSignOutFromSettings() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            app.tap(app.described(R.string.projects_social_settings));
            assertTrue(app.shown() instanceof SocialSettingsFragment);
            Switch typing = (Switch) app.text(R.string.projects_settings_share_typing);
            // Typing starts shared.
            assertTrue(typing.isChecked());
            app.tap(typing);
            SocialTests.await(() -> !app.service().state().me().shareTyping, "typing no longer shared");
            // The hub stores the choice under privacy.shareTyping.
            assertFalse(app.server.profileOf(me).getAsJsonObject("privacy").get("shareTyping").getAsBoolean());
            app.tap(app.text(R.string.projects_settings_sign_out));
            app.confirm(R.string.projects_settings_sign_out);
            SocialTests.await(() -> !app.service().signedIn(), "signed out");
        }
    }

    @Test
    public void aPrivacySwitchTheHubCannotTakeGoesBackOnce() throws Exception {
        try (SocialTests app = new SocialTests()) {
            app.signIn("Deniz");
            app.tap(app.described(R.string.projects_social_settings));
            Switch typing = (Switch) app.text(R.string.projects_settings_share_typing);
            app.server.close();
            app.tap(typing);
            // One-element arrays let the lambda track the switch. After the tap it reads off
            // (false), matching was. Going back on makes flips 1 and was true, and a later off
            // would make 2. The lambda returns true only after 2000 ms, well inside await's ten
            // seconds.
            boolean[] was = {false};
            int[] flips = {0};
            long end = System.currentTimeMillis() + 2000;
            SocialTests.await(() -> {
                if (typing.isChecked() != was[0]) {
                    was[0] = typing.isChecked();
                    flips[0]++;
                }
                return System.currentTimeMillis() > end;
            }, "two seconds offline");
            // Exactly one flip, ending checked, means the switch went back on once and stayed
            // there.
            assertEquals(1, flips[0]);
            assertTrue(typing.isChecked());
        }
    }

    @Test
    public void linkAMicrosoftAccountFromSettings() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            app.tap(app.described(R.string.projects_social_settings));
            // The button text is projects_settings_link formatted with "Microsoft".
            app.tap(SocialTests.text(app.activity(), app.activity().getString(R.string.projects_settings_link, "Microsoft")));
            android.content.Intent page = app.page("the Microsoft page");
            // The page is finished with an email as the name, and the redirect is opened through
            // SocialLinkActivity as a browser would.
            String link = app.browse(page.getData().toString(), "deniz@example.com");
            org.robolectric.Robolectric.buildActivity(SocialLinkActivity.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup();
            SocialTests.await(() -> app.service().state().me().identity("microsoft") != null, "the linked identity");
            // Two identities: the Discord one from sign-in plus Microsoft.
            assertEquals(2, app.server.profileOf(me).getAsJsonArray("identities").size());
            // The expected label is built with IdentityDays.linkedDay from today's UTC date and
            // the current time, so no day text is hard-coded.
            String day = IdentityDays.linkedDay(AppDates.turkish(app.activity()), LocalDate.now(ZoneOffset.UTC).toString(), System.currentTimeMillis());
            // Tapping the Discord row opens its choices, where the Unlink Discord entry then
            // shows.
            app.tap(SocialTests.shownSoon(() -> SocialTests.text(app.activity(),
                    "Discord: Deniz · " + app.activity().getString(R.string.projects_settings_identity_linked, day))));
            app.tap(SocialTests.text(app.activity(), app.activity().getString(R.string.projects_settings_unlink, "Discord")));
            SocialTests.await(() -> app.service().state().me().identity("discord") == null, "Discord unlinked");
            assertEquals(1, app.server.profileOf(me).getAsJsonArray("identities").size());
        }
    }

    @Test
    public void hideAMarkAndTurnVoiceOff() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            // The mark is given on the server side, and the await waits for it to reach the app's
            // profile.
            app.server.giveMark(me, "tester");
            SocialTests.await(() -> app.service().state().me().profile.marks.contains("tester"), "the mark");
            app.tap(app.described(R.string.projects_social_settings));
            // The mark's switch reads "Tester" and starts checked.
            CompoundButton mark = (CompoundButton) SocialTests.shownSoon(() -> SocialTests.text(app.activity(), "Tester"));
            assertTrue(mark.isChecked());
            app.tap(mark);
            // Unchecking records one hidden mark at the hub, and the mark then drops out of the
            // app's profile marks.
            SocialTests.await(() -> app.server.profileOf(me).getAsJsonArray("marksHidden").size() == 1, "the mark hidden at the hub");
            SocialTests.await(() -> app.service().state().me().profile.marks.isEmpty(), "the mark hidden in the app");
            app.tap(app.text(R.string.projects_settings_voice_on));
            // The voice preference is read right after the tap, with no await.
            assertFalse(new VoicePrefs(app.activity()).enabled());
        }
    }

    @Test
    public void signOutAnotherDeviceThenDeleteTheAccount() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            // Calling tokenOf gives the account a second session, which settings lists as "other
            // device" with today's label.
            app.server.tokenOf(me);
            app.tap(app.described(R.string.projects_social_settings));
            String other = "other device · " + app.activity().getString(R.string.projects_settings_session_today);
            app.tap(SocialTests.shownSoon(() -> SocialTests.text(app.activity(), other)));
            app.confirm(R.string.projects_settings_session_end);
            // Ending that session leaves one, this device's.
            SocialTests.await(() -> app.server.sessionsOf(me) == 1, "the other device signed out");
            app.tap(app.text(R.string.projects_settings_delete));
            app.confirm(R.string.projects_settings_delete);
            SocialTests.await(() -> !app.service().signedIn(), "signed out");
            assertNull(app.server.userNamed("Deniz"));
        }
    }

    @Test
    public void chooseAPresetPhotoAndTurnOffMessageNotifications() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            app.tap(app.described(R.string.projects_social_settings));
            app.tap(app.text(R.string.projects_settings_photo));
            app.tap(SocialTests.text(app.activity(), "fox"));
            // Choosing the preset named fox is stored as avatar "preset:fox", first checked at the
            // hub and then in the app state.
            SocialTests.await(() -> "preset:fox".equals(app.server.profileOf(me).get("avatar").getAsString()), "the photo at the hub");
            SocialTests.await(() -> "preset:fox".equals(app.service().state().me().profile.avatar), "the photo in the app");
            app.tap(app.text(R.string.projects_settings_notify_messages));
            // The messages switch changes a local pref, read right after the tap.
            assertFalse(app.service().prefs().wantsMessages());
        }
    }
}
