/*
 * Robolectric tests that run the app's chat screen through the SocialTests harness, against a test
 * hub reached through app.server. Each test signs in, seeds users, friendships or crews on the
 * server, and navigates to ChatFragment. It then types or taps in its views and waits with
 * SocialTests.await until the server's stored messages or the app's ChatBook reflect the action.
 * Three of the tests share chatWithAna to get to an open direct chat. The h1600dp qualifier gives
 * a tall screen for the chat's rows and bars.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.List;

import gg.melnonix.mobile.social.ui.ChatFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chat from a friend's menu or the crew page: a message goes out over the hub, the friend's answer comes in live; a link's card comes from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ChatTest {

    @Test
    public void writeToAFriendAndReadTheirAnswer() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            // The friend menu is opened only after the app's own state knows of the friendship,
            // not just the server.
            SocialTests.await(() -> app.service().state().isFriend(ana), "Ana");
            app.menu("Ana", R.string.projects_social_message);
            assertTrue(app.shown() instanceof ChatFragment);
            // Nothing waits on an event yet: no reply or edit bar, typing line or jump pill; a direct chat offers Discord.
            for (int bar : new int[] {R.id.projects_chat_reply_bar, R.id.projects_chat_edit_bar, R.id.projects_chat_typing, R.id.projects_chat_jump}) {
                assertFalse(app.visible(bar));
            }
            assertTrue(app.visible(R.id.projects_chat_discord));
            // The same key the app's ChatBook and the server use for this direct chat.
            String conv = ChatConv.direct(me, ana);
            ((EditText) app.view(R.id.projects_chat_input)).setText("selam, oyun var mı?");
            app.tap(app.view(R.id.projects_chat_send));
            // Sending is asynchronous, so the test waits for the server to hold exactly one
            // message before reading its text.
            SocialTests.await(() -> app.server.messages(conv).size() == 1, "the message at the hub");
            assertEquals("selam, oyun var mı?", app.server.messages(conv).get(0).get("text").getAsString());
            // The server stores the friend's reply and returns it as JSON, and its id is what the
            // app's book is then polled for.
            JsonObject answer = app.server.say(ana, conv, "evet, 5 dk");
            SocialTests.await(() -> app.service().chat().book().message(conv, answer.get("id").getAsLong()) != null, "Ana's answer");
            List<ChatBook.Entry> entries = app.service().chat().book().entries(conv);
            // One entry for my sent message, which by now is the hub's copy, and one for the
            // reply.
            assertEquals(2, entries.size());
            // The reply arrived while the chat was open, so it is expected to count as read.
            assertEquals(0, app.service().chat().book().unread(conv));
        }
    }

    @Test
    public void theCrewPageOpensTheCrewChat() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            // Founds a crew led by me and returns its id, which the app must receive before the
            // crew row can be tapped.
            String crew = app.server.addCrew(me, "Kurtlar", "KRT");
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew");
            app.tap(SocialTests.text(app.activity(), "Kurtlar"));
            // From the crew page, the crew chat button opens the same ChatFragment.
            app.tap(app.text(R.string.projects_chat_crew));
            assertTrue(app.shown() instanceof ChatFragment);
            assertFalse("Discord is for direct chats", app.visible(R.id.projects_chat_discord));
        }
    }

    /** Signs in with Ana as a friend and opens the chat with her; returns the conversation. */
    private static String chatWithAna(SocialTests app, String[] ids) throws Exception {
        // ids is filled in for the caller: index 0 is the signed-in user and index 1 is the
        // friend.
        ids[0] = app.signIn("Deniz");
        ids[1] = app.server.addUser("Ana");
        app.server.befriend(ids[0], ids[1]);
        SocialTests.await(() -> app.service().state().isFriend(ids[1]), "Ana");
        app.menu("Ana", R.string.projects_social_message);
        // The key the caller uses to read the conversation back from the server.
        return ChatConv.direct(ids[0], ids[1]);
    }

    @Test
    public void sendAStickerFromThePicker() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String conv = chatWithAna(app, new String[2]);
            // Opens the picker from the emoji button and switches it to its stickers tab.
            app.tap(app.view(R.id.projects_chat_emoji));
            app.tap(app.text(R.string.projects_picker_tab_stickers));
            // Finds the sticker by content description, built from the stickers label string with
            // the sticker's name.
            app.tap(app.describedAs(app.activity().getString(R.string.projects_stickers_label, "Merhaba"),
                    app.activity().getString(R.string.projects_stickers_label, "Hi")));
            SocialTests.await(() -> app.server.messages(conv).size() == 1, "the sticker at the hub");
            // A sticker goes out as a sticker id on the message rather than as text.
            assertEquals("pl1/wave-hi", app.server.messages(conv).get(0).get("sticker").getAsString());
        }
    }

    @Test
    public void aLinkGoesOutWithTheCardOfItsPage() throws Exception {
        // Both the app harness and the local web site are closed by the try block, even when an
        // assertion fails.
        try (SocialTests app = new SocialTests(); okhttp3.mockwebserver.MockWebServer site = new okhttp3.mockwebserver.MockWebServer()) {
            java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
            // Encodes a blank 40 by 20 RGB image as PNG in memory, to be served as the page's
            // picture.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
            site.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
                @Override
                public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                    // /pic.png serves the image, and every other path serves one HTML page whose
                    // og:description and relative og:image make up the link card.
                    return request.getPath().equals("/pic.png")
                            ? new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(picture.toByteArray()))
                            : new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head><title>Kuzey Kampı</title>"
                                    + "<meta property=\"og:description\" content=\"Cumartesi akşamı buluşuyoruz\"><meta property=\"og:image\" content=\"/pic.png\"></head></html>");
                }
            });
            // Binds to loopback on port 0, so the system picks a free port.
            site.start(java.net.InetAddress.getLoopbackAddress(), 0);
            // Gives the test server the local site's base URL through pagesAt, which lets the
            // link's page be served from this site.
            app.server.pagesAt(site.url("/").toString());
            String conv = chatWithAna(app, new String[2]);
            ((EditText) app.view(R.id.projects_chat_input)).setText("bak: https://kamp.example/post");
            app.tap(app.view(R.id.projects_chat_send));
            SocialTests.await(() -> app.server.messages(conv).size() == 1, "the link at the hub");
            // The card's description from the page's og:description must appear on screen.
            SocialTests.shownSoon(() -> SocialTests.text(app.activity(), "Cumartesi akşamı buluşuyoruz"));
            // The first request the local site received names the link's own host in its Host
            // header, although it reached the local site.
            assertEquals("kamp.example", site.takeRequest().getHeader("Host"));
        }
    }

    @Test
    public void seeWhoReactedAndReportIt() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String[] ids = new String[2];
            String conv = chatWithAna(app, ids);
            ((EditText) app.view(R.id.projects_chat_input)).setText("gg");
            app.tap(app.view(R.id.projects_chat_send));
            SocialTests.await(() -> app.server.messages(conv).size() == 1, "the message");
            // The id the hub gave my message, needed to react to it and to find it in the app's
            // book.
            long id = app.server.messages(conv).get(0).get("id").getAsLong();
            SocialTests.Phone ana = app.phone(ids[1]);
            // The friend's reaction is made on the server, and the test waits for it to reach the
            // message in the app's book.
            app.server.react(ids[1], conv, id, "👍");
            SocialTests.await(() -> !app.service().chat().book().message(conv, id).reactions.isEmpty(), "Ana's reaction");
            // The reaction chip is found by its plural content description for one person reacting
            // with the thumbs-up.
            View chip = app.describedAs(app.activity().getResources().getQuantityString(R.plurals.projects_reactions_chip, 1, "👍", 1));
            app.tap(chip);
            // Ana's row on the who-reacted sheet reports her reaction.
            app.tap(SocialTests.text(app.activity(), "Ana"));
            app.tap(app.text(R.string.projects_report_reaction_action));
            app.tap(app.text(R.string.projects_report_reason_reaction));
            app.tap(app.text(R.string.projects_report_send));
            // The report goes through a menu on the friend's row, then a reason and a send button.
            SocialTests.await(() -> app.server.reports().size() == 1, "the report at the hub");
            JsonObject target = app.server.reports().get(0).getAsJsonObject("target");
            assertEquals(ids[1], target.get("id").getAsString());
            // The report's target names the friend and carries the reaction's emoji.
            assertEquals("👍", target.getAsJsonObject("reaction").get("e").getAsString());
        }
    }
}
