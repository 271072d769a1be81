/*
 * Robolectric tests of crew management through the SocialTests harness and its test server, on a
 * very tall screen so every row of the crew pages is laid out. Each test sets up users and crews
 * on the server, reaches the crew or create page by tapping, and acts there. It then waits with
 * SocialTests.await for membership or crew state to change at the server or in the app's state.
 * One test comes in from outside, through SocialLinkActivity with a crew link.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonParser;

import gg.melnonix.mobile.social.ui.CrewCreateFragment;
import gg.melnonix.mobile.social.ui.CrewFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Crews from the friends hub: founding one, joining by code and by invite link, inviting a friend, leaving and disbanding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class CrewsTest {

    @Test
    public void foundACrew() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            // With no crew yet, the empty crew row leads to the crew page, which offers creating
            // one.
            app.tap(app.text(R.string.projects_crew_row_none));
            assertTrue(app.shown() instanceof CrewFragment);
            app.tap(app.view(R.id.projects_crew_create));
            assertTrue(app.shown() instanceof CrewCreateFragment);
            assertNotNull(app.text(R.string.projects_crew_create_title));
            ((EditText) app.view(R.id.projects_create_name)).setText("Kurtlar");
            ((EditText) app.view(R.id.projects_create_tag)).setText("KRT");
            app.tap(app.view(R.id.projects_create_submit));
            // Waits for the app's state to list the new crew, then finds its id from the server.
            SocialTests.await(() -> app.service().state().crews().size() == 1, "the new crew");
            String crew = app.server.crewsOf(me).get(0);
            assertEquals("Kurtlar", app.service().state().crew(crew).team.name);
        }
    }

    @Test
    public void aLockedCrewIsEditedWithoutItsMotto() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String crew = app.server.addCrew(me, "Kurtlar", "KRT");
            // Locks the crew's texts until an hour from now, in epoch seconds.
            app.server.lockText(crew, System.currentTimeMillis() / 1000 + 3600);
            SocialTests.await(() -> app.service().state().crew(crew) != null
                    && app.service().state().crew(crew).team.textLockedUntil != null, "the locked crew");
            app.tap(SocialTests.text(app.activity(), "Kurtlar"));
            // Opening the edit action on a locked crew must still show the create fragment, used
            // for editing.
            app.tap(app.text(R.string.projects_parity_crew_edit));
            assertTrue(app.shown() instanceof CrewCreateFragment);
            // While the texts are locked, the motto field is hidden.
            assertFalse(app.visible(R.id.projects_create_motto));
        }
    }

    @Test
    public void joinACrewByItsCode() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            String crew = app.server.addCrew(ana, "Aslanlar", "ASL");
            app.tap(app.text(R.string.projects_crew_row_none));
            // No result is shown before a code has been searched.
            assertFalse(app.visible(R.id.projects_crew_join_result));
            ((EditText) app.view(R.id.projects_crew_join_code)).setText("EKP-" + app.server.crewCodeOf(crew));
            // The code is typed with a prefix ahead of the server's crew code, and the search must
            // still find the crew.
            app.tap(app.view(R.id.projects_crew_join_find));
            SocialTests.await(() -> app.visible(R.id.projects_crew_join_submit), "the crew found");
            app.tap(app.view(R.id.projects_crew_join_submit));
            // Joining is confirmed first at the server, then in the app's state.
            SocialTests.await(() -> app.server.memberOf(crew, me), "membership");
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew in the app");
        }
    }

    @Test
    public void anInviteLinkOpensTheCrewToJoin() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            String crew = app.server.addCrew(ana, "Aslanlar", "ASL");
            String link = app.server.inviteLinkOf(crew);
            // The invite link is opened as a VIEW intent on a crew URI, as an outside app would
            // deliver it.
            Robolectric.buildActivity(SocialLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("projects://crew/" + link))).setup();
            // Pausing and resuming the main activity lets it pick up what the link activity handed
            // over, so the crew page shows.
            app.launcher.pause().resume();
            assertTrue(app.shown() instanceof CrewFragment);
            SocialTests.await(() -> app.visible(R.id.projects_crew_join_submit), "the invited crew");
            app.tap(app.view(R.id.projects_crew_join_submit));
            SocialTests.await(() -> app.server.memberOf(crew, me), "membership");
        }
    }

    @Test
    public void leaveOneCrewAndDisbandAnother() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            String theirs = app.server.addCrew(ana, "Aslanlar", "ASL");
            app.server.addMember(theirs, me);
            String mine = app.server.addCrew(me, "Kurtlar", "KRT");
            // Both crews must be in the app before either row's menu is used.
            SocialTests.await(() -> app.service().state().crews().size() == 2, "two crews");
            // Leaving the other user's crew is confirmed in a dialog, and the server must then
            // drop my membership.
            app.menu("Aslanlar", R.string.projects_crew_leave);
            app.confirm(R.string.projects_crew_leave);
            SocialTests.await(() -> !app.server.memberOf(theirs, me), "left");
            // My own crew is closed rather than left, and then the app lists no crews at all.
            app.menu("Kurtlar", R.string.projects_crew_close);
            app.confirm(R.string.projects_crew_close);
            SocialTests.await(() -> app.service().state().crews().isEmpty(), "no crews left");
            assertFalse(app.server.memberOf(mine, me));
        }
    }

    @Test
    public void inviteAFriendWhoAccepts() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            String crew = app.server.addCrew(me, "Kurtlar", "KRT");
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew");
            app.tap(SocialTests.text(app.activity(), "Kurtlar"));
            app.tap(app.text(R.string.projects_crew_invite_title));
            app.tap(app.text(R.string.projects_crew_invite));
            // The invite is sent from the crew page, and the app's crew must record the friend as
            // invited.
            SocialTests.await(() -> app.service().state().crew(crew).invited.contains(ana), "Ana invited");
            // The friend accepts on the server, and the app must see her as a member.
            app.server.acceptInvite(ana, crew);
            SocialTests.await(() -> app.service().state().crew(crew).team.member(ana) != null, "Ana in the crew");
            // Her card from the crew offers Join while she plays on Projects, and no Message.
            app.tap(app.text(R.string.projects_close));
            // The server pushes a presence frame saying the friend is playing there.
            app.server.tell(me, JsonParser.parseString("{'t':'presence','presence':{'id':'" + ana
                    + "','state':'playing','game':{'where':'projects'}}}").getAsJsonObject());
            SocialTests.await(() -> app.service().state().presence(ana).onProjects(), "Ana on Projects");
            app.tap(SocialTests.shownSoon(() -> SocialTests.text(app.activity(), "Ana")));
            // The friend's card is reached from the root view of its Join button.
            View card = app.text(R.string.projects_social_join).getRootView();
            assertFalse("no Message button", card.findViewById(R.id.projects_card_message).isShown());
        }
    }
}
