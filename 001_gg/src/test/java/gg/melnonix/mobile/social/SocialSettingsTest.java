package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.ui.SocialSettingsFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The own status from the friends hub's me row, and the settings screen behind its gear. */
@RunWith(RobolectricTestRunner.class)
public class SocialSettingsTest {

    @Test
    public void setDoNotDisturbFromTheMeRow() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            SocialTests.Phone phone = app.phone(ana);
            app.tap(SocialTests.text(app.activity(), "Deniz"));
            app.tap(app.text(R.string.projects_social_status_dnd));
            SocialTests.await(() -> "dnd".equals(app.service().state().me().status), "my status");
            assertEquals("dnd", app.server.profileOf(me).get("status").getAsString());
            JsonObject seen;
            do {
                seen = phone.next("presence").getAsJsonObject("presence");
            } while (!seen.has("status") || !"dnd".equals(seen.get("status").getAsString()));
        }
    }

    @Test
    public void privacySwitchAndSignOutFromSettings() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            app.tap(app.described(R.string.projects_social_settings));
            assertTrue(app.shown() instanceof SocialSettingsFragment);
            Switch typing = (Switch) app.text(R.string.projects_settings_share_typing);
            assertTrue(typing.isChecked());
            app.tap(typing);
            SocialTests.await(() -> !app.service().state().me().shareTyping, "typing no longer shared");
            assertFalse(app.server.profileOf(me).getAsJsonObject("privacy").get("shareTyping").getAsBoolean());
            app.tap(app.text(R.string.projects_settings_sign_out));
            app.confirm(R.string.projects_settings_sign_out);
            SocialTests.await(() -> !app.service().signedIn(), "signed out");
        }
    }

    @Test
    public void linkAMicrosoftAccountFromSettings() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            app.tap(app.described(R.string.projects_social_settings));
            app.tap(app.text(R.string.projects_settings_link_microsoft));
            android.content.Intent page = app.page("the Microsoft page");
            String link = app.browse(page.getData().toString(), "deniz@example.com");
            org.robolectric.Robolectric.buildActivity(SocialLinkActivity.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup();
            SocialTests.await(() -> app.service().state().me().identity("microsoft") != null, "the linked identity");
            assertEquals(2, app.server.profileOf(me).getAsJsonArray("identities").size());
        }
    }

    @Test
    public void chooseAPresetPhotoAndTurnOffMessageNotifications() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            app.tap(app.described(R.string.projects_social_settings));
            app.tap(app.text(R.string.projects_settings_photo));
            app.tap(SocialTests.text(app.activity(), "fox"));
            SocialTests.await(() -> "preset:fox".equals(app.server.profileOf(me).get("avatar").getAsString()), "the photo at the hub");
            SocialTests.await(() -> "preset:fox".equals(app.service().state().me().profile.avatar), "the photo in the app");
            app.tap(app.text(R.string.projects_settings_notify_messages));
            assertFalse(app.service().prefs().wantsMessages());
        }
    }
}
