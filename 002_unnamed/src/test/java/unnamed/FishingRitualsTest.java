package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import org.junit.Test;

/** Fishing (the bobber the server spawns, its bite effect, cooking the catch) and the ritual altar's effects. */
public class FishingRitualsTest {
    @Test public void theServersBobberLinksToItsAnglerAndSplashesOnABite() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        TestGame.receive(new so(4242, 3 * 32, 64 * 32, 3 * 32, 90, game.h.aD + 1));
        lx bobber = (lx) ((mm) game.f).b(4242);
        assertEquals(game.h, bobber.b);
        assertEquals(bobber, game.h.D);
        game.B.c.clear();
        bobber.ad().b(16, Byte.valueOf((byte) 1));
        TestGame.step();
        assertTrue(game.B.c.contains("random.splash"));
        TestGame.chat("§0VF1|S|1|96|2048|96");
        assertTrue(VeilFishingEffects.active());
        bobber.be = true;
        TestGame.step();
        assertNull(game.h.D);
    }

    @Test public void aFurnaceCooksTheVeilsFish() {
        sk furnace = new sk();
        furnace.a(0, new iz(500, 2, 0));
        furnace.b();
        assertEquals(502, furnace.f_(2).c);
        assertEquals(1, furnace.f_(0).a);
    }

    @Test public void aRitualStartsWithItsSoundAndEnds() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        game.B.c.clear();
        TestGame.chat("§0VR1|start|4|64|4|0|0|100");
        assertTrue(game.B.c.contains("note.bass"));
        TestGame.chat("§0VR2|finish|4|64|4|0|0|0|1|0");
        assertTrue(game.B.c.contains("note.harp"));
    }
}
