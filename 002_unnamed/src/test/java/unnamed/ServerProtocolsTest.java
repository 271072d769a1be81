/*
 * Feeds the client chat lines beginning with §0 and a protocol tag through TestGame.chat and
 * checks how it reacts. These cover survival and the world border, a held note or diary opened
 * once the server agrees, a per-frame lantern beam, and night fog and sky colours read back from
 * GL state. Survival outlives a test, so tests that turn it on either end with a VS1|0 line or
 * leave the world, which the last test shows also ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.util.Arrays;

import org.junit.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

import veil.zone.DenseFogZone;

/** The mod's chat-line protocols with the server: survival, world border, notes and the diary. */
public class ServerProtocolsTest {
    @Test public void survivalSwitchesOnAndTheBorderHoldsThePlayer() {
        TestGame.join();
        TestGame.flat(510.5, 0.5);
        TestGame.step();
        TestGame.sentChat();
        // The Z line sets the world size to 1024 before survival is switched on; the client
        // answers the on line with "/vs 1".
        TestGame.chat("§0VS1|Z|1024");
        TestGame.chat("§0VS1|1");
        assertEquals(Arrays.asList("/vs 1"), TestGame.sentChat());
        assertTrue(VeilSurvivalClient.active(game.f));
        assertEquals(1024, DenseFogZone.worldSize());
        assertFalse("protocol lines stay out of chat", TestGame.shown().contains("§0VS1|1"));
        // With survival on and no light held, the dynamic light at the player's block is 0;
        // holding lantern 509 for two steps raises it.
        assertEquals("darkness without a light", 0, VeilSurvivalClient.dynamic(game.f, 510, 65, 0));
        TestGame.hold(509);
        TestGame.step();
        TestGame.step();
        assertTrue("a lit lantern lights the player's surroundings", VeilSurvivalClient.dynamic(game.f, 510, 65, 0) > 0);
        // Emptying slot 0 takes the lantern away before the move.
        game.h.c.a[0] = null;
        // From x 510.5 a move of 5 would pass the edge at 512, so the player stops at 512 - 0.3 =
        // 511.7 and the hud shows the refusal line.
        game.h.move(5, 0, 0);
        assertEquals(512 - 0.3, game.h.aM, 0.001);
        assertEquals("Дальше туман не пускает.", TestGame.shown().get(0));
        TestGame.chat("§0VS1|0");
        assertFalse(VeilSurvivalClient.active(game.f));
        // With survival off the border no longer holds: 511.7 + 5 = 516.7.
        game.h.move(5, 0, 0);
        assertEquals(516.7, game.h.aM, 0.001);
    }

    @Test public void aHeldNoteOpensWhenTheServerAgrees() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        TestGame.hold(504);
        // Using the note only sends a request; no screen opens until the VN2 reply naming item
        // 504.
        TestGame.use();
        assertNull("the note waits for the server", game.r);
        TestGame.chat("§0VN2|0|504");
        assertTrue(game.r instanceof GuiVeilNote);
        TestGame.key(Keyboard.KEY_ESCAPE, '\0');
        assertNull(game.r);
    }

    @Test public void theDiaryIsAssembledFromServerLines() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        TestGame.hold(507);
        TestGame.use();
        // B starts diary "ab" for item 507, the two E lines add entries, and the screen stays
        // closed until the O line.
        TestGame.chat("§0VD1|B|ab|507|0");
        TestGame.chat("§0VD1|E|ab|1");
        TestGame.chat("§0VD1|E|ab|3");
        assertNull(game.r);
        TestGame.chat("§0VD1|O|ab");
        assertTrue(game.r instanceof GuiVeilNote);
        TestGame.key(Keyboard.KEY_RIGHT, '\0');
        // the magic tab: the note is drawn at 3/4 size about the screen centre
        for (Object item : game.r.e) {
            ke tab = (ke) item;
            if (tab.f != 4) continue;
            assertTrue("the guide opens once the ritual altars exist", tab.g);
            double cx = game.r.c / 2.0, cy = game.r.d / 2.0;
            // The note is drawn at 0.75 scale about the centre, so the tab centre is mapped the
            // same way: a tab centre 40 right of the screen centre is clicked 30 right of it.
            TestGame.click((int) (cx + (tab.a + tab.c / 2 - cx) * 0.75), (int) (cy + (tab.b + tab.d / 2 - cy) * 0.75));
        }
        assertTrue(game.r instanceof GuiVeilNote);
        TestGame.key(Keyboard.KEY_ESCAPE, '\0');
        assertNull(game.r);
    }

    @Test public void aLitLanternOpensTheDenseFogAroundThePlayer() {
        TestGame.join();
        TestGame.flat(0.5, -200.5);
        TestGame.step();
        TestGame.chat("§0VS1|Z|1024");
        TestGame.chat("§0VS1|1");
        TestGame.hold(509);
        TestGame.step();
        // renderedFrames counts beam passes; reading it before and after one step gives one pass
        // per frame while the lantern is held.
        long frames = DenseFogBeam.renderedFrames;
        TestGame.step();
        assertEquals("one beam pass a frame", frames + 1, DenseFogBeam.renderedFrames);
        game.h.c.a[0] = null;
        TestGame.step();
        frames = DenseFogBeam.renderedFrames;
        TestGame.step();
        assertEquals("none without the lantern", frames, DenseFogBeam.renderedFrames);
        // Survival is switched off so the beam and darkness do not reach later tests.
        TestGame.chat("§0VS1|0");
    }

    @Test public void atNightInTheDenseFogTheSkyGoesBlackTheFogClosesInAndUnlitMobsHide() {
        TestGame.join();
        TestGame.flat(0.5, -200.5);
        // f.a(12000L) runs before the mob is added; the first step shows the plain look: a
        // non-black clear colour, fog ending at 256 and the mob drawn.
        game.f.a(12000L);
        ls mob = new ls(game.f);
        mob.c(3.5, 64, -200.5);
        game.f.a(mob);
        TestGame.step();
        assertTrue(TestGame.gl(GL11.GL_COLOR_CLEAR_VALUE) > 0);
        assertEquals(256, TestGame.gl(GL11.GL_FOG_END), 1e-3);
        assertTrue(th.a.drawn.contains(mob));
        // Turning survival on at z -200.5, inside the fog zone, blacks out the clear and fog
        // colours, pulls the fog end in to 5 and hides the mob.
        TestGame.chat("§0VS1|Z|1024");
        TestGame.chat("§0VS1|1");
        assertEquals("the sky is black", 0, TestGame.gl(GL11.GL_COLOR_CLEAR_VALUE), 0);
        assertEquals("so is the fog", 0, TestGame.gl(GL11.GL_FOG_COLOR), 0);
        assertEquals("the fog ends 5 blocks out", 5, TestGame.gl(GL11.GL_FOG_END), 1e-3);
        assertFalse("an unlit mob is not drawn", th.a.drawn.contains(mob));
        assertTrue(game.q.drawn.toString(), game.q.drawn.toString().contains("Туман здесь становится гуще"));
        game.a((fd) null);
        // active() without a world argument reports false once the world is left.
        assertFalse("leaving the world ends the darkness", VeilSurvivalClient.active());
    }
}
