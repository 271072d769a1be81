package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.util.List;

import org.junit.Test;
import org.lwjgl.input.Keyboard;

/** The admin panel under a server-granted lease, and the encounter scene it can start for a test. */
public class AdminEncounterTest {
    private static void grant() {
        TestGame.chat("§0VA1|0|CAP|admin");
    }

    private static void openPanel() {
        grant();
        Keyboard.press(VeilAdminClient.key.b, '\0', true);
        TestGame.step();
        Keyboard.press(VeilAdminClient.key.b, '\0', false);
        TestGame.step();
    }

    /** Answers the panel's queued requests (status, player list) as done, one at a time. */
    private static void answer() {
        for (int i = 0; i < 100 && VeilAdminClient.busy(); i++) {
            TestGame.step();
            for (String line : TestGame.sentChat()) {
                if (line.startsWith("/va ")) TestGame.chat("§0VA1|" + line.split(" ")[1] + "|DONE|");
            }
            if (VeilAdminClient.busy()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                grant();
            }
        }
    }

    @Test public void thePanelNeedsTheLeaseAndSendsCommands() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        Keyboard.press(VeilAdminClient.key.b, '\0', true);
        TestGame.step();
        Keyboard.press(VeilAdminClient.key.b, '\0', false);
        TestGame.step();
        assertEquals("Административное меню недоступно.", TestGame.shown().get(0));
        TestGame.sentChat();
        openPanel();
        assertTrue(game.r instanceof GuiVeilAdmin);
        TestGame.press(2);
        for (int i = 0; i < 30; i++) TestGame.step();
        List<String> sent = TestGame.sentChat();
        assertTrue(sent.toString(), sent.get(0).matches("/va \\d+ status"));
        TestGame.chat("§0VA1|0|REVOKED|");
        assertTrue(!VeilAdminClient.allowed());
    }

    @Test public void theEncounterTestFindsATreeBehindThePlayer() throws Exception {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        fd world = game.f;
        for (int y = 64; y < 69; y++) world.b(0, y, -12, 17, 0);
        for (int x = -2; x <= 2; x++)
            for (int z = -14; z <= -10; z++)
                for (int y = 67; y < 70; y++) if (world.a(x, y, z) == 0) world.b(x, y, z, 18, 0);
        TestGame.step();
        TestGame.chat("§0VE1|0");
        openPanel();
        answer();
        TestGame.press(7);
        TestGame.press(80);
        assertEquals("searching", VeilEncounterClient.testStatus);
        for (int i = 0; i < 400 && VeilEncounterClient.testStatus.equals("searching"); i++) {
            grant();
        }
        assertEquals("started", VeilEncounterClient.testStatus);
        game.B.c.clear();
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            TestGame.step();
        }
        assertTrue("the figure chops at the tree", game.B.c.contains("step.wood"));
    }
}
