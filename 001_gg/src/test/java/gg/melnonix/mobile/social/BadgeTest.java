/*
 * Signs in as Deniz against the SocialTests server and adds a crew owned by that user, waiting
 * until the app's state knows the crew. It then opens the crew's card, taps the wear-badge action
 * and confirms if asked. Finally it waits until the server profile and the app state both show the
 * badge. Try-with-resources closes SocialTests when the test ends.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Wearing the crew's badge from its card on the crew page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BadgeTest {

    @Test
    public void wearTheCrewBadge() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String crew = app.server.addCrew(me, "Kurtlar", "KRT");
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew");
            app.tap(app.text(app.activity(), "Kurtlar"));
            app.tap(app.text(R.string.projects_badge_wear));
            app.confirmIfAsked(R.string.projects_badge_wear);
            SocialTests.await(() -> app.server.profileOf(me).has("badge"), "the badge at the hub");
            // The badge at the hub must name the crew id that addCrew returned.
            assertEquals(crew, app.server.profileOf(me).getAsJsonObject("badge").get("crew").getAsString());
            SocialTests.await(() -> app.service().state().me().profile.badge != null, "the badge in the app");
        }
    }
}
