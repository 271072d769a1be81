/*
 * Robolectric tests of the friends hub, driven through the SocialTests harness against its test
 * server on a default-size screen, except one test on a taller one. Each test signs in, seeds
 * users and friendships on the server, and acts through the add screen, list rows, menus and
 * confirm dialogs. It then waits with SocialTests.await for the server or the app's state to
 * change. Results travel both ways: some actions start on the server and must reach the app,
 * others start in the app and must reach the server.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import gg.melnonix.mobile.social.ui.AddFriendFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The friends hub: adding by code, answering a request, removing, blocking, grouping and reporting from a friend's menu. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void addAFriendByTheirCodeAndTheyAccept() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.tap(app.described(R.string.projects_social_add));
            assertTrue(app.shown() instanceof AddFriendFragment);
            // The result card stays hidden until a search has run.
            assertFalse("no result before a search", app.view(R.id.projects_add_result).isShown());
            ((EditText) app.view(R.id.projects_add_code)).setText(app.server.friendCodeOf(ana).toLowerCase());
            // The code was typed in lower case, so the search must accept it that way.
            app.tap(app.view(R.id.projects_add_find));
            SocialTests.await(() -> app.visible(R.id.projects_add_send), "Ana's card");
            app.tap(app.view(R.id.projects_add_send));
            // The sent request shows up in the app as one outgoing request.
            SocialTests.await(() -> app.service().state().outgoing().size() == 1, "the sent request");
            // The friend's side now befriends me, and that answer must reach the app over the hub.
            app.server.befriend(ana, me);
            SocialTests.await(() -> app.service().state().isFriend(ana), "Ana's answer over the hub");
        }
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aNewMessageShowsItsCountOnTheFriendsRow() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            app.row("Ana");
            app.server.say(ana, ChatConv.direct(me, ana), "selam");
            // The message from the friend must show as a count of "1" on her row's badge.
            SocialTests.await(() -> "1".equals(((TextView) app.row("Ana").findViewById(R.id.projects_person_badge)).getText().toString()), "the unread count on Ana's row");
        }
    }

    @Test
    public void acceptARequestFromTheList() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String bo = app.server.addUser("Bo");
            // The request is made on the server, and the app must list it as incoming before it
            // can be accepted.
            app.server.request(bo, me);
            SocialTests.await(() -> app.service().state().incoming().size() == 1, "Bo's request");
            app.tap(app.text(R.string.projects_social_accept));
            // The server knows first; the app takes the friend from its answer.
            SocialTests.await(() -> app.service().state().isFriend(bo), "the friendship");
            // The server must hold the friendship as well.
            assertTrue(app.server.areFriends(me, bo));
        }
    }

    @Test
    public void removeAFriendThenBlockSomeone() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana"), bo = app.server.addUser("Bo");
            app.server.befriend(me, ana);
            app.server.befriend(me, bo);
            SocialTests.await(() -> app.service().state().friends().size() == 2, "two friends");
            app.menu("Ana", R.string.projects_social_remove);
            // Removal is confirmed in a dialog, and the server must then end the friendship.
            app.confirm(R.string.projects_social_remove);
            SocialTests.await(() -> !app.server.areFriends(me, ana), "Ana removed");
            app.menu("Bo", R.string.projects_social_block);
            // Blocking is confirmed the same way and puts the person on the app's blocked list.
            app.confirm(R.string.projects_social_block);
            SocialTests.await(() -> app.service().state().blocked().size() == 1, "Bo blocked");
            // Blocking a friend also ends the friendship at the server.
            assertFalse(app.server.areFriends(me, bo));
        }
    }

    @Test
    public void aNewAccountMovesAFriendIntoItsFirstGroup() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            app.menu("Ana", R.string.projects_parity_groups_move_to);
            // Creating a new group from the move-to menu asks for a name before it is created.
            app.tap(app.text(R.string.projects_parity_groups_new_menu));
            ((EditText) app.describedAs(app.activity().getString(R.string.projects_parity_groups_name))).setText("Takım");
            app.confirm(R.string.projects_parity_groups_create);
            // The groups count as saved at the hub when the app's groups reach version 1.
            SocialTests.await(() -> app.service().state().groups().version == 1, "the groups saved at the hub");
            FriendGroups groups = app.service().state().groups();
            // The friend must now belong to the new group, found by her group's name.
            assertEquals("Takım", groups.group(groups.groupOf(ana)).name);
        }
    }

    @Test
    public void reportSomeoneFromTheirMenu() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String bo = app.server.addUser("Bo");
            app.server.befriend(me, bo);
            app.menu("Bo", R.string.projects_report);
            app.tap(app.text(R.string.projects_report_reason_spam));
            app.tap(app.text(R.string.projects_report_send));
            SocialTests.await(() -> app.server.reports().size() == 1, "the report at the hub");
            // The report at the server carries the reason chosen, "spam".
            assertEquals("spam", app.server.reports().get(0).get("reason").getAsString());
        }
    }
}
