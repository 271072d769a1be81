package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import gg.melnonix.mobile.social.ui.SocialFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Signing in from the main menu's friends pill: the provider's page, the returning link, the profile name. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInThroughTheBrowserAndNameTheProfile() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            // The name typed in the name step is stored on the server profile as displayName.
            assertEquals("Deniz", app.server.profileOf(me).get("displayName").getAsString());
            assertTrue(app.shown() instanceof SocialFragment);
            assertEquals(me, app.server.userNamed("Deniz"));
        }
    }

    @Test
    public void aCancelledSignInTakesNoLinkAndTheReopenedPageStillCompletes() throws Exception {
        try (SocialTests app = new SocialTests()) {
            app.startSignIn();
            // The first page's URL is kept so that its returning link can be tried after
            // cancelling.
            String first = app.page("the sign-in page").getData().toString();
            SocialTests.await(() -> app.visible(R.id.projects_consent_cancel), "the waiting panel");
            app.tap(app.view(R.id.projects_consent_cancel));
            assertEquals(SocialService.SignInStatus.IDLE, app.service().signInStatus());
            // The link comes from finishing the first page as Ece, and onAuthLink must return
            // false because cancelling left the flow IDLE.
            assertFalse("a link after cancelling claims nothing", app.service().onAuthLink(
                    SocialCodes.authCodeFromDeepLink(app.browse(first, "Ece"))));

            app.tap(app.view(R.id.projects_consent_sign_in));
            String second = app.page("the sign-in page again").getData().toString();
            SocialTests.await(() -> app.visible(R.id.projects_consent_reopen), "the waiting panel");
            app.tap(app.view(R.id.projects_consent_reopen));
            // Reopen must show the same URL as the second attempt rather than start a new one, so
            // that the attempt's challenge still matches.
            assertEquals(second, app.page("the reopened page").getData().toString());
            // The link is opened through SocialLinkActivity, the path a browser redirect into the
            // app takes.
            Robolectric.buildActivity(SocialLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(app.browse(second, "Ece")))).setup();
            SocialTests.await(() -> app.service().signedIn(), "the session");
            // The session belongs to Ece and no name was submitted, so no user named Deniz exists.
            assertNull(app.server.userNamed("Deniz"));
        }
    }
}
