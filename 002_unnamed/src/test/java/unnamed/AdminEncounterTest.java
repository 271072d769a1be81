/*
 * Drives the game through TestGame to check the admin panel and its tools. Each test joins, builds
 * a flat world and steps frames, then feeds incoming chat lines of the form §0VA1|id|KIND|args
 * that grant the lease, switch tools or revoke it. grant() sends the CAP line, and every test that
 * turns a tool on sends it first. openPanel() taps the panel key, and answer() replies to the /va
 * commands the panel sends until VeilAdminClient.busy() clears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.nio.FloatBuffer;
import java.util.List;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/** The admin panel under a server-granted lease, and the encounter scene it can start for a test. */
public class AdminEncounterTest {
    /**
     * Feeds the capability line as incoming chat; tests send it again before later tool lines and
     * inside their polling loops.
     */
    private static void grant() {
        TestGame.chat("§0VA1|0|CAP|admin");
    }

    private static void openPanel() {
        grant();
        // The key code comes from VeilAdminClient.key; a step between press and release lets one
        // frame see the key held.
        Keyboard.press(VeilAdminClient.key.b, '\0', true);
        TestGame.step();
        Keyboard.press(VeilAdminClient.key.b, '\0', false);
        TestGame.step();
    }

    /** Answers the panel's queued requests (status, player list) as done, one at a time. */
    private static void answer() {
        // At most 100 rounds, so a panel that never leaves the busy state cannot hang the test.
        // Each round steps once, then echoes every sent line starting with "/va " as a DONE reply
        // that carries the line's second word; e.g. "/va 12 status" is answered with
        // "§0VA1|12|DONE|".
        for (int i = 0; i < 100 && VeilAdminClient.busy(); i++) {
            TestGame.step();
            for (String line : TestGame.sentChat()) {
                if (line.startsWith("/va ")) TestGame.chat("§0VA1|" + line.split(" ")[1] + "|DONE|");
            }
            // While still busy, it waits 50 ms and sends the grant again before the next round; an
            // interrupt fails the test as an AssertionError.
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
        // Before any grant, the key must only show the refusal text as the first shown line.
        assertEquals("Административное меню недоступно.", TestGame.shown().get(0));
        // Drains the chat sent so far, so sent.get(0) below is the panel's own first command.
        TestGame.sentChat();
        openPanel();
        assertTrue(game.r instanceof GuiVeilAdmin);
        // Presses control 2 and allows 30 frames; the first sent line must match "/va <digits>
        // status", and a REVOKED line must then clear allowed().
        TestGame.press(2);
        for (int i = 0; i < 30; i++) TestGame.step();
        List<String> sent = TestGame.sentChat();
        assertTrue(sent.toString(), sent.get(0).matches("/va \\d+ status"));
        TestGame.chat("§0VA1|0|REVOKED|");
        assertTrue(!VeilAdminClient.allowed());
    }

    /** The near clip plane of the last frame's projection. */
    private static double near() {
        FloatBuffer projection = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        // For a standard OpenGL perspective matrix, element 14 is -2fn/(f-n) and element 10 is
        // -(f+n)/(f-n). So element 10 minus 1 is -2f/(f-n), and the quotient is n, the near
        // distance.
        return projection.get(14) / (projection.get(10) - 1);
    }

    @Test public void theAdminFliesAndPhasingUnderwaterKeepsTheViewClear() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        grant();
        TestGame.chat("§0VA1|0|TOOLS|1|0|0|0");
        dc player = (dc) game.h;
        // One step with the key at game.z.m.b held and player.a.b set to 1 must leave aN at 64.25
        // and aO at 0.75, the values the message labels up and forward. player.a.b is reset right
        // after.
        player.a.b = 1;
        Keyboard.press(game.z.m.b, '\0', true);
        TestGame.step();
        Keyboard.press(game.z.m.b, '\0', false);
        player.a.b = 0;
        assertEquals("up and forward", 64.25, player.aN, 1e-6);
        assertEquals(0.75, player.aO, 1e-6);
        // Puts block 9 at (0, 64, 0); under PHASE the near plane must read 1.25, and after REVOKED
        // it must be back at 0.05.
        game.f.b(0, 64, 0, 9, 0);
        TestGame.chat("§0VA1|0|PHASE|1");
        assertEquals(1.25, near(), 1e-3);
        TestGame.chat("§0VA1|0|REVOKED|");
        assertEquals(0.05, near(), 1e-3);
    }

    @Test public void phasingSeesThroughTheBlockAtTheEyesWithoutFogOrABlackSky() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        // Sets block 1 at (0, 65, 0) and writes 0 there through eb.a. Before the grant the overlay
        // must be on, fog enabled and the clear colour 0. PHASE must turn both off and make the
        // clear colour positive, and REVOKED must bring fog back.
        game.f.b(0, 65, 0, 1, 0);
        game.f.a(eb.a, 0, 65, 0, 0);
        TestGame.step();
        assertTrue("the stone covers the view", th.a.f.overlay);
        assertTrue(GL11.glIsEnabled(GL11.GL_FOG));
        assertEquals("no light reaches the eyes", 0, TestGame.gl(GL11.GL_COLOR_CLEAR_VALUE), 0);
        grant();
        TestGame.chat("§0VA1|0|PHASE|1");
        assertFalse(th.a.f.overlay);
        assertFalse(GL11.glIsEnabled(GL11.GL_FOG));
        assertTrue(TestGame.gl(GL11.GL_COLOR_CLEAR_VALUE) > 0);
        TestGame.chat("§0VA1|0|REVOKED|");
        assertTrue(GL11.glIsEnabled(GL11.GL_FOG));
    }

    @Test public void theAdminSeesHealthLabelsAndTheWholeDebugScreen() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        // Adds a named gs three blocks along x and an ls three along z. With game.z.D set, the
        // plain debug text must show an fps count and neither "chunk updates" nor an "E: " entry.
        gs other = new gs(game.f);
        other.l = "Other_1";
        other.c(3.5, 64, 0.5);
        game.f.a(other);
        ls mob = new ls(game.f);
        mob.c(0.5, 64, 3.5);
        game.f.a(mob);
        game.z.D = true;
        TestGame.step();
        String shown = game.q.drawn.toString();
        assertTrue(shown, shown.matches(".* \\d+ fps[,\\]].*") && !shown.contains("chunk updates") && !shown.contains("E: "));
        grant();
        // HEALTH carries id (aD), name and value, and MHEALTH carries id and value. With the third
        // TOOLS flag set, the text must show " 15/20 HP", " 7 HP" and the full debug lines with
        // "E: 2/". game.z.D is cleared before the assertions, so a failure does not leave it set.
        TestGame.chat("§0VA1|0|TOOLS|0|0|1|0");
        TestGame.chat("§0VA1|0|HEALTH|" + other.aD + ":Other_1:15");
        TestGame.chat("§0VA1|0|MHEALTH|" + mob.aD + ":7");
        shown = game.q.drawn.toString();
        game.z.D = false;
        assertTrue(shown, shown.contains(" 15/20 HP") && shown.contains(" 7 HP"));
        assertTrue(shown, shown.contains(" chunk updates") && shown.contains("E: 2/"));
        TestGame.chat("§0VA1|0|REVOKED|");
    }

    @Test public void theEncounterTestFindsATreeBehindThePlayer() throws Exception {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        fd world = game.f;
        // Builds a column of block 17 for y 64 to 68 at (0, -12). It then fills the empty cells,
        // where world.a returns 0, of a 5 x 5 x 3 box (x -2..2, z -14..-10, y 67..69) with block
        // 18.
        for (int y = 64; y < 69; y++) world.b(0, y, -12, 17, 0);
        for (int x = -2; x <= 2; x++)
            for (int z = -14; z <= -10; z++)
                for (int y = 67; y < 70; y++) if (world.a(x, y, z) == 0) world.b(x, y, z, 18, 0);
        TestGame.step();
        // Sends VE1, opens the panel and answers its requests. Pressing 7 and then 80 must set the
        // status to "searching".
        TestGame.chat("§0VE1|0");
        openPanel();
        answer();
        TestGame.press(7);
        TestGame.press(80);
        assertEquals("searching", VeilEncounterClient.testStatus);
        // Sends the grant up to 400 times while the status stays "searching"; the status must then
        // read "started".
        for (int i = 0; i < 400 && VeilEncounterClient.testStatus.equals("searching"); i++) {
            grant();
        }
        assertEquals("started", VeilEncounterClient.testStatus);
        // Clears game.B.c, then steps eight frames 60 ms apart; "step.wood" must be among the
        // entries collected since.
        game.B.c.clear();
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            TestGame.step();
        }
        assertTrue("the figure chops at the tree", game.B.c.contains("step.wood"));
    }
}
