/*
 * Robolectric test of game presence, run through the SocialTests harness and its test server.
 * After the game is flagged as starting, a line written to the game's log shows a server
 * connection. The test then reads presence frames arriving on the friend's connection until one
 * reports playing, and checks its id and host.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.launch.GameConnect;

import net.telvira.pojavlaunch.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In the game: the game's own socket tells friends where the player is, read from the game's log. */
@RunWith(RobolectricTestRunner.class)
public class GameStatusTest {

    @Test
    public void friendsSeeTheServerThePlayerJoined() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            // A connection as the friend, used to read the presence frames sent to her.
            SocialTests.Phone phone = app.phone(ana);
            GameConnect.gameStarting(app.activity());
            // Lets queued work run after the game is flagged as starting, before the log line is
            // written.
            SocialTests.idle();
            // A log line in the game's format saying it is connecting to a server on port 25565.
            Logger.appendToLog("[12:00:00] [Render thread/INFO]: Connecting to mc.example.net, 25565");
            JsonObject seen;
            // Earlier presence frames may carry other states, so frames are read until one says
            // playing.
            do {
                seen = phone.next("presence").getAsJsonObject("presence");
            } while (!"playing".equals(seen.get("state").getAsString()));
            assertEquals(me, seen.get("id").getAsString());
            // Only the host from the log line is expected in the game object.
            assertEquals("mc.example.net", seen.getAsJsonObject("game").get("host").getAsString());
        }
    }
}
