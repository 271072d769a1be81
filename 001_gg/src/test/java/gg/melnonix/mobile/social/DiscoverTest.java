/*
 * Robolectric tests of the crew discover listing, run through the SocialTests harness and its test
 * server. In one, a listed crew is found from the empty crew row and joined, and the test waits
 * for membership at the server. In the other, a leader opens their crew's discover block and
 * removes the listing. Each outcome is confirmed at the server.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gg.melnonix.mobile.social.ui.DiscoverFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Finding a crew in the discover listing from the crew page, and a leader taking theirs off it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class DiscoverTest {

    @Test
    public void findACrewAndJoinIt() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            String crew = app.server.addCrew(ana, "Aslanlar", "ASL");
            // The crew is put on the listing with a short description, so the discover page has it
            // to show.
            app.server.listCrew(crew, "Her akşam SMP");
            app.tap(app.text(R.string.projects_crew_row_none));
            app.tap(app.text(R.string.projects_discover_go_to));
            assertTrue(app.shown() instanceof DiscoverFragment);
            // Waits until the listed crew's name is on screen before its join button is tapped.
            SocialTests.shownSoon(() -> SocialTests.text(app.activity(), "Aslanlar"));
            app.tap(app.text(R.string.projects_discover_join));
            SocialTests.await(() -> app.server.memberOf(crew, me), "membership");
        }
    }

    @Test
    public void aLeaderTakesTheCrewOffTheListing() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String crew = app.server.addCrew(me, "Kurtlar", "KRT");
            // My own crew is listed, so the crew page can offer taking it off.
            app.server.listCrew(crew, "Yeni gelenlere açık");
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew");
            app.tap(app.text(app.activity(), "Kurtlar"));
            app.tap(app.text(R.string.projects_discover_block_title));
            SocialTests.shownSoon(() -> app.text(R.string.projects_discover_off));
            // The listing still exists until the off button is tapped.
            assertNotNull(app.server.listingOf(crew));
            app.tap(app.text(R.string.projects_discover_off));
            // Removal is asynchronous, so the test waits until the server no longer has a listing.
            SocialTests.await(() -> app.server.listingOf(crew) == null, "off the listing");
            assertNull(app.server.listingOf(crew));
        }
    }
}
