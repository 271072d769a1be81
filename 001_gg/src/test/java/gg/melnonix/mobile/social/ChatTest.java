package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.List;

import gg.melnonix.mobile.social.ui.ChatFragment;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat from a friend's menu: a message goes out over the hub, the friend's answer comes in live. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void writeToAFriendAndReadTheirAnswer() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            SocialTests.await(() -> app.service().state().isFriend(ana), "Ana");
            app.menu("Ana", R.string.projects_social_message);
            assertTrue(app.shown() instanceof ChatFragment);
            String conv = ChatConv.direct(me, ana);
            ((EditText) app.view(R.id.projects_chat_input)).setText("selam, oyun var mı?");
            app.tap(app.view(R.id.projects_chat_send));
            SocialTests.await(() -> app.server.messages(conv).size() == 1, "the message at the hub");
            assertEquals("selam, oyun var mı?", app.server.messages(conv).get(0).get("text").getAsString());
            JsonObject answer = app.server.say(ana, conv, "evet, 5 dk");
            SocialTests.await(() -> app.service().chat().book().message(conv, answer.get("id").getAsLong()) != null, "Ana's answer");
            List<ChatBook.Entry> entries = app.service().chat().book().entries(conv);
            assertEquals(2, entries.size());
            assertEquals(0, app.service().chat().book().unread(conv));
        }
    }
}
