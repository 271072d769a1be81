/*
 * Plays the server side of two chat-line exchanges with the joined client: the admin player list,
 * shown while its key is held, and the ping and TPS request made by the pause screen. Each client
 * request carries a value, such as the epoch, the sequence or the ping token, which the test
 * copies into the server's replies so that they match the request that caused them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.util.List;

import org.junit.Test;
import org.lwjgl.input.Keyboard;

/** The admin's player list (held Tab key) and the ping and TPS shown on the pause screen. */
public class TabPingTest {
    private static String only(String prefix) {
        // Returns the first sent line with the prefix; sentChat drains everything sent, so any
        // other lines sent at the same time are discarded.
        for (String line : TestGame.sentChat()) if (line.startsWith(prefix)) return line;
        throw new AssertionError("nothing sent starting with " + prefix);
    }

    @Test public void handshakeThenPlayerListAndPing() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        TestGame.chat("§0VA1|0|CAP|admin");
        // Drains what the capability line caused so the handshake request is read on its own.
        TestGame.sentChat();
        TestGame.chat("§0VA1|0|TAB|O");
        String epoch = only("/vt1|H|").substring("/vt1|H|".length());
        TestGame.chat("§0VA1|0|TAB|A|" + epoch);
        TestGame.chat("§0VA1|0|TAB|N|" + epoch);

        Keyboard.press(VeilTabClient.key.b, '\t', true);
        TestGame.step();
        String query = only("/vt1|Q|" + epoch + "|");
        // The sequence is the field after the last bar of the query line.
        String sequence = query.substring(query.lastIndexOf('|') + 1);
        // B opens the reply, two R rows follow and E closes it; only then is a list current and
        // visible.
        TestGame.chat("§0VA1|0|TAB|B|" + epoch + "|" + sequence + "|2|20|20|2");
        TestGame.chat("§0VA1|0|TAB|R|" + epoch + "|" + sequence + "|Steve|a|35");
        TestGame.chat("§0VA1|0|TAB|R|" + epoch + "|" + sequence + "|Alex|p|80");
        TestGame.chat("§0VA1|0|TAB|E|" + epoch + "|" + sequence);
        assertNotNull(VeilTabClient.current());
        assertTrue(VeilTabClient.visible());
        Keyboard.press(VeilTabClient.key.b, '\t', false);
        TestGame.step();

        // Opening an oz screen makes the client send a ping line carrying a token.
        game.a(new oz());
        TestGame.step();
        String ping = only("/vep1|");
        TestGame.chat("§0VEP1|" + ping.substring("/vep1|".length()) + "|19");
        assertEquals(19, VeilEscPing.tpsValue());
        assertTrue(VeilEscPing.value() >= 0);
        String pause = game.q.drawn.toString();
        assertTrue("the pause screen shows them", pause.contains(" Пинг: " + VeilEscPing.value() + " мс") && pause.contains(" TPS: 0.2"));
        List<String> hud = TestGame.shown();
        // The reply line is taken before chat, so the hud is either empty or starts with something
        // else.
        assertTrue("the reply is taken before chat", hud.isEmpty() || !hud.get(0).startsWith("§0VEP1|"));
        game.a((da) null);
    }
}
