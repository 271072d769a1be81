/*
 * Checks fishing and ritual behaviour through the running game. Most tests join, build a flat
 * world and step frames, then inject packets with TestGame.receive or chat lines tagged VF1, VR1
 * and VR2. They read results back from the sounds in game.B.c, the packets from TestGame.sent()
 * and the drawn output. Tests that open an inventory add a container to player.e.e, and at the end
 * they remove it, close it and clear the held slot, so later tests in the same game start without
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.util.Arrays;

import org.junit.Test;
import org.lwjgl.input.Mouse;

import veil.ritual.RitualEncoding;

/** Fishing (the bobber the server spawns, its bite effect, the use key, cooking the catch) and the rituals' effects and seals. */
public class FishingRitualsTest {
    @Test public void theServersBobberLinksToItsAnglerAndSplashesOnABite() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        // Positions go in as blocks times 32 (3, 64, 3), and the last argument is game.h.aD plus
        // 1. The entity with id 4242 must then link both ways with game.h.
        TestGame.receive(new so(4242, 3 * 32, 64 * 32, 3 * 32, 90, game.h.aD + 1));
        lx bobber = (lx) ((mm) game.f).b(4242);
        assertEquals(game.h, bobber.b);
        assertEquals(bobber, game.h.D);
        game.B.c.clear();
        // Setting data entry 16 to byte 1 must play random.splash on the next step. The VF1 line
        // must start the fishing effects, and setting be on the bobber must clear game.h.D after a
        // step.
        bobber.ad().b(16, Byte.valueOf((byte) 1));
        TestGame.step();
        assertTrue(game.B.c.contains("random.splash"));
        TestGame.chat("§0VF1|S|1|96|2048|96");
        assertTrue(VeilFishingEffects.active());
        bobber.be = true;
        TestGame.step();
        assertNull(game.h.D);
    }

    @Test public void anotherAnglersLineRunsToHisRodNotToTheViewersHand() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        gs other = new gs(game.f);
        other.c(4.5, 64, 0.5);
        game.f.a(other);
        lx bobber = new lx(game.f);
        bobber.c(4.5, 63, 6.5);
        bobber.b = other;
        game.f.a(bobber);
        TestGame.step();
        // With the other angler at x 4.5, the first rod line must end at x 4.0 even in first
        // person, not at the viewer's hand.
        assertEquals("first person, yet the line ends at the other angler", 4.0, th.a.rods.get(0).a, 1e-6);
    }

    @Test public void aFurnaceCooksTheVeilsFish() {
        // After b(), slot 2 must hold item 502 and slot 0 must keep a count of 1.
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
        // The start line must play note.bass and the finish line note.harp.
        TestGame.chat("§0VR1|start|4|64|4|0|0|100");
        assertTrue(game.B.c.contains("note.bass"));
        TestGame.chat("§0VR2|finish|4|64|4|0|0|0|1|0");
        assertTrue(game.B.c.contains("note.harp"));
    }

    /** Item uses sent since the last call (the tall world's client may send one as its own packet). */
    private static int uses() {
        // Counts both gx and VeilCubePacket, so the check holds whichever one the client sends.
        int uses = 0;
        for (ki packet : TestGame.sent()) if (packet instanceof gx || packet instanceof VeilCubePacket) uses++;
        return uses;
    }

    @Test public void theUseKeyCastsTheRodAndAHeldButtonDoesNotRecast() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        assertTrue(Arrays.asList(game.z.w).contains(VeilFishingClient.USE));
        TestGame.hold(346);
        // Drains earlier packets, so uses() counts only the key press. Holding mouse button 1 for
        // 12 steps must then add no further use.
        TestGame.sent();
        TestGame.key(VeilFishingClient.USE.b, 'r');
        assertEquals(1, uses());
        Mouse.event(1, true, 0, 0, 0);
        for (int i = 0; i < 12; i++) TestGame.step();
        Mouse.event(1, false, 0, 0, 0);
        TestGame.step();
        assertEquals(1, uses());
    }

    @Test public void aSealedPickaxeDigsItsRememberedStoneFasterAndWearsThroughItsSeal() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        game.f.b(0, 64, 1, 1, 0);
        // Item 278 carries RitualEncoding.encode(278, 128, 1), wear 128 with mask 1. One step of
        // digging must give progress 8 * 1.15 / 45, about 0.2044, then up to 10 more steps run
        // until the block is gone. Afterwards the wear must read 129 and the mask still 1.
        iz pickaxe = new iz(278, 1, RitualEncoding.encode(278, 128, 1));
        game.h.c.a[0] = pickaxe;
        VeilRitualMemory.lastBlock(pickaxe, 1);
        game.y = new vf(0, 64, 1, 2, bt.b(0.5, 64.5, 1));
        Mouse.event(0, true, 0, 0, 0);
        TestGame.step();
        assertEquals("diamond strength 8, by 1.15, by stone's 1.5 x 30", 8 * 1.15 / 45, game.c.progress, 1e-4);
        for (int i = 0; i < 10 && game.f.a(0, 64, 1) != 0; i++) TestGame.step();
        Mouse.event(0, false, 0, 0, 0);
        TestGame.step();
        game.y = null;
        assertEquals(0, game.f.a(0, 64, 1));
        assertEquals(1, pickaxe.a);
        assertEquals(129, RitualEncoding.wear(pickaxe.i()));
        assertEquals("the seal stays", 1, VeilRitualEnchant.mask(pickaxe));
        dc player = (dc) game.h;
        player.e.e.add(new gp(new iz[] {pickaxe}, 0));
        id inventory = new id();
        inventory.j = player.e;
        game.a(inventory);
        TestGame.step();
        // Expected bar is 13 minus the wear scaled to 13 over 256: 129 * 13 / 256 is about 6.55,
        // so 13 - 6.55 = 6.45 rounds to 6.
        assertEquals("the bar shows the wear, not the seal's bits", Math.round(13 - 129 * 13 / 256F), id.l.bar);
        player.e.e.clear();
        game.a((da) null);
        game.h.c.a[0] = null;
    }

    @Test public void aHeldAltarIsDrawnPartByPart() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.hold(1);
        TestGame.step();
        // Counts the vertices drawn in one step while holding item 1, then while holding 99. The
        // second count must be larger than the first, and the first must be positive.
        int vertices = nw.a.drawn;
        TestGame.step();
        int box = nw.a.drawn - vertices;
        TestGame.hold(99);
        TestGame.step();
        vertices = nw.a.drawn;
        TestGame.step();
        assertTrue(box + " a frame for stone", box > 0 && nw.a.drawn - vertices > box);
        game.h.c.a[0] = null;
    }

    @Test public void aSealedToolShowsItsSealUnderTheMouse() {
        TestGame.join();
        TestGame.step();
        dc player = (dc) game.h;
        player.e.e.add(new gp(new iz[] {new iz(278, 1, RitualEncoding.encode(278, 0, 1))}, 0));
        id inventory = new id();
        inventory.j = player.e;
        game.a(inventory);
        // First slot of the 176 x 166 window, offset (9, 19). It is scaled into window pixels by
        // game.d over game.r.c, and y is flipped from game.e - 1 before the mouse move.
        int x = (game.r.c - 176) / 2 + 9, y = (game.r.d - 166) / 2 + 19;
        Mouse.event(-1, false, x * game.d / game.r.c, game.e - 1 - y * game.e / game.r.d, 0);
        TestGame.step();
        boolean sealShown = false;
        for (String text : game.q.drawn) sealShown |= text.endsWith(" Память камня");
        assertTrue(game.q.drawn.toString(), sealShown);
        player.e.e.clear();
        game.a((da) null);
    }
}
