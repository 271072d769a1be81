package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import hmi.ContainerRecipeViewer;

import org.junit.Test;

/** The mobile game's touch helpers: jumping a step while walking, recipes opened by a double tap. */
public class MobileTouchTest {
    @Test public void walkingIntoAStepJumps() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        game.f.b(0, 64, 1, 1, 0);
        dc player = (dc) game.h;
        player.a.b = 1.0F;
        player.aX = player.aY = true;
        TestGame.step();
        assertTrue(player.a.d);
        player.a.d = false;
        game.f.b(0, 65, 1, 1, 0);
        TestGame.step();
        assertFalse("a wall two blocks high is not jumped", player.a.d);
        player.a.b = 0;
    }

    @Test public void aRecipeOpensOnTheSecondTapOnMobile() {
        System.setProperty("veil.mobile", "true");
        try {
            TestGame.step();
            mod_HowManyItems.pushRecipe(null, new iz(346, 1, 0), false);
            id viewer = (id) game.r;
            int slot = 0;
            while (viewer.j.b(slot).a() == null) slot++;
            iz ingredient = viewer.j.b(slot).a();
            int x = (game.r.c - 176) / 2 + 9 + slot % 9 * 18, y = (game.r.d - 166) / 2 + 19 + slot / 9 * 18;
            TestGame.click(x, y);
            assertTrue("one tap only arms the item", game.r == viewer);
            TestGame.click(x, y);
            assertTrue(game.r != viewer && ((ContainerRecipeViewer) ((id) game.r).j).a.c == ingredient.c);
        } finally {
            System.clearProperty("veil.mobile");
            game.a((da) null);
        }
    }
}
