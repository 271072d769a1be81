/*
 * Robolectric tests of the crew page that act through the SocialTests harness and its test server.
 * One test makes a plan and waits for it first at the server and then in the app's state. The
 * other has a crewmate start a call on the server and answers it from the call card. Each step
 * waits with SocialTests.await, because the hub answers asynchronously.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gg.melnonix.mobile.social.ui.CrewFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Playing together from the crew page (a tall screen shows all its rows): making a plan, answering a crewmate's call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CrewPlayTest {

    @Test
    public void makeAPlanForTheCrew() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String crew = app.server.addCrew(me, "Kurtlar", "KRT");
            // The crew row is tapped only after the app's state holds the crew.
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew");
            app.tap(app.text(app.activity(), "Kurtlar"));
            assertTrue(app.shown() instanceof CrewFragment);
            // The make button is used only once the service reports plans as live on the hub.
            SocialTests.await(() -> app.service().plansLive(), "plans on the hub");
            // The make label is tapped twice before the plan is expected at the hub.
            app.tap(app.text(R.string.projects_plans_make));
            app.tap(app.text(R.string.projects_plans_make));
            SocialTests.await(() -> app.server.plansOf(crew).size() == 1, "the plan at the hub");
            // The app's plans are read as of the current time in seconds, and exactly one must be
            // there for this crew.
            SocialTests.await(() -> app.service().state().plans(SocialService.nowSeconds(), crew).size() == 1, "the plan in the app");
            // The plan at the server records me as its maker.
            assertEquals(me, app.server.plansOf(crew).get(0).get("by").getAsString());
        }
    }

    @Test
    public void answerACrewmatesCall() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            String crew = app.server.addCrew(ana, "Aslanlar", "ASL");
            app.server.addMember(crew, me);
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew");
            app.tap(app.text(app.activity(), "Aslanlar"));
            // The friend starts a call to a server address, and the returned call id is used to
            // read the answers back.
            String call = app.server.callCrew(ana, crew, "mc.example.net");
            // The yes button becoming visible shows that the call card has arrived live.
            SocialTests.await(() -> app.visible(R.id.projects_call_yes), "the call card");
            app.tap(app.text(R.string.projects_crew_call_answer_yes));
            SocialTests.await(() -> app.server.callAnswers(call).has(me), "my answer at the hub");
            // Answers are stored per user id, and mine must be "yes".
            assertEquals("yes", app.server.callAnswers(call).get(me).getAsString());
        }
    }
}
