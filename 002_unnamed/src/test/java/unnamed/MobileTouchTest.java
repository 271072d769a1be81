/*
 * Drives the shared client from TestGame through mobile input: walking into blocks, mouse events
 * queued across a slow frame, taps on a recipe screen, touch records appended to the file the
 * client polls, chat keys and a held-item draw. The game object is started once and keeps its
 * state between tests, so most tests rejoin a world before acting. Tests that set veil.mobile
 * clear it and close the screen in finally, so a failed assertion does not leave the next test
 * with a mobile screen open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import hmi.ContainerRecipeViewer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The mobile game's touch helpers: jumping a step while walking, placing and digging where a
 * finger touches, recipes opened by a double tap, the chat overlay and the unlit held item.
 */
public class MobileTouchTest {
    @Test public void walkingIntoAStepJumps() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        // A single block at (0, 64, 1) stands one high on the flat grass at 63, which is the step
        // the jump should clear.
        game.f.b(0, 64, 1, 1, 0);
        dc player = (dc) game.h;
        // Setting a.b to 1 and both aX and aY before the tick makes the player walk into the
        // block; the assertion then reads a.d after one step.
        player.a.b = 1.0F;
        player.aX = player.aY = true;
        TestGame.step();
        assertTrue(player.a.d);
        // a.d is cleared by hand so the second check only sees what the next tick sets.
        player.a.d = false;
        // A second block at 65 makes the wall two high.
        game.f.b(0, 65, 1, 1, 0);
        TestGame.step();
        assertFalse("a wall two blocks high is not jumped", player.a.d);
        // Zeroing a.b stops the walk so it does not carry into later tests on the shared game.
        player.a.b = 0;
    }

    @Test public void aTapQueuedDuringALongFrameStillActs() throws InterruptedException {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        TestGame.hold(259);
        // Assigns y a vf on face 1 of the grass block at 0 63 0, with item 259 held.
        game.y = new vf(0, 63, 0, 1, bt.b(0.5, 64, 0.5));
        Mouse.event(1, true, 0, 0, 0);
        Mouse.event(1, false, 0, 0, 0);
        // Press and release are both queued before any step, and the 300 ms sleep makes the next
        // frame late; the tap must still be handled on that step rather than dropped.
        Thread.sleep(300);
        TestGame.step();
        game.y = null;
        assertEquals("the igniter lit the grass", 51, game.f.a(0, 64, 0));
    }

    @Test public void aRecipeOpensOnTheSecondTapOnMobile() {
        System.setProperty("veil.mobile", "true");
        try {
            TestGame.step();
            // Leaves an id viewer open as game.r for item 100.
            mod_HowManyItems.pushRecipe(null, new iz(100, 1, 0), false);
            id viewer = (id) game.r;
            int slot = 0;
            while (viewer.j.b(slot).a() == null) slot++;
            iz ingredient = viewer.j.b(slot).a();
            // A 176 by 166 area is centred in the screen, slots sit 18 apart with nine to a row,
            // and the first slot is offset 9 and 19 from the corner; slot 10 falls in column 1,
            // row 1, so 27 right and 37 down.
            int x = (game.r.c - 176) / 2 + 9 + slot % 9 * 18, y = (game.r.d - 166) / 2 + 19 + slot / 9 * 18;
            TestGame.click(x, y);
            assertTrue("one tap only arms the item", game.r == viewer);
            TestGame.click(x, y);
            // The second tap replaces the viewer with one whose container's a.c matches the
            // ingredient's c.
            assertTrue(game.r != viewer && ((ContainerRecipeViewer) ((id) game.r).j).a.c == ingredient.c);
        } finally {
            System.clearProperty("veil.mobile");
            game.a((da) null);
        }
    }

    /** A touch as the launcher's touch layer appends it: type (1 place, 2 dig, 3 release), then x and y across the screen. */
    private static void touch(int type, float x, float y) throws IOException {
        // Opens the file in append mode so each call adds one 12-byte record, an int and two
        // floats, to the file TestGame names in veil.android.blockTouch.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(TestGame.dir, "touches"), true))) {
            out.writeInt(type);
            out.writeFloat(x);
            out.writeFloat(y);
        }
    }

    @Test public void aTouchPlacesAndDigsWhereTheFingerPoints() throws IOException {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        game.h.aT = 90;
        TestGame.hold(3);
        TestGame.step();
        // Drains the packets sent so far so the scan below sees only what the touch produced.
        TestGame.sent();
        touch(1, 0.5F, 0.5F);
        TestGame.step();
        TestGame.step();
        gx placed = null;
        // Keeps the last gx among the sent packets.
        for (ki packet : TestGame.sent()) if (packet instanceof gx) placed = (gx) packet;
        // A touch at the screen centre, 0.5 and 0.5, reaches the grass block at 0 63 0 and places
        // on face 1, its top.
        assertEquals("0 63 0 on top", "0 63 0 1", placed.a + " " + placed.b + " " + placed.c + " " + placed.d);
        touch(2, 0.5F, 0.5F);
        TestGame.step();
        TestGame.step();
        // The dig starts on the same grass block at y 63, and g.selected follows the block being
        // dug.
        assertEquals(63, game.c.digging.c);
        assertEquals(game.c.digging.c, game.g.selected.c);
        // A release, type 3, clears the dig on the next step.
        touch(3, 0, 0);
        TestGame.step();
        assertNull(game.c.digging);
    }

    @Test public void chatTypedInALocalWorldIsDrawnByTheOverlayOnMobile() {
        System.setProperty("veil.mobile", "true");
        try {
            // Any existing world is left first so the new local fd is the only one.
            if (game.f != null) game.a((fd) null);
            fd world = new fd();
            game.a(world);
            game.h = new tk(world, "Steve", null);
            game.i = game.h;
            game.a((da) null);
            // The hud lines are cleared so only lines from this test remain.
            game.v.e.clear();
            TestGame.key(game.z.p.b, 't');
            for (char c : "hi".toCharArray()) TestGame.key(Keyboard.KEY_A, c);
            TestGame.key(Keyboard.KEY_RETURN, '\r');
            List<String> drawn = new ArrayList<String>();
            // Keeps each drawn text ending in "hi"; expecting exactly one entry checks that the
            // line is drawn once.
            for (String text : game.q.drawn) if (text.endsWith("hi")) drawn.add(text);
            assertEquals("one line, drawn by the overlay", "[7,29 \u00a77<Вы> \u00a7fhi]", drawn.toString());
        } finally {
            System.clearProperty("veil.mobile");
            game.a((fd) null);
        }
    }

    @Test public void theHeldItemIsDrawnUnlitOnMobile() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.hold(297);
        TestGame.step();
        // The held item is unlit even though veil.mobile is not set here: TestGame set it while
        // loading VeilMobileHeldItem, which reads it once.
        assertFalse(th.a.f.lit);
    }
}
