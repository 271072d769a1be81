/*
 * Checks start-up registrations and several items and blocks in use. It reads the static tables
 * gm.c, uu.m, uu.s and the recipe lists directly, and drives the rest through TestGame. Tests that
 * change shared state undo it at the end, some in finally, because all of them run against the
 * same game. That state includes an added recipe, a held item, an opened inventory and a VS1 line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import veil.crafting.RodRecipe;
import veil.survival.LanternRules;

/** What the game registers at start-up for the mod, and the items and blocks at work. */
public class ItemsBlocksTest {
    @Test public void startUpRegistersTheModsItemsBlocksAndRecipes() {
        TestGame.step();
        // Item ids 500 to 523 must all be set, with specific classes at 509, 514 and 259. Block
        // ids 97 to 102 and 129 must be set, uu.s[89] must be 0, and smelting 500 must yield 502.
        for (int id = 500; id <= 523; id++) assertTrue("item " + id, gm.c[id] != null);
        assertTrue(gm.c[509] instanceof VeilLanternClient.Lamp);
        assertTrue(gm.c[514] instanceof VeilItemFrameItem);
        assertTrue(gm.c[259] instanceof IgniterBlock);
        assertTrue(uu.m[97] instanceof VeilUnlitTorch);
        for (int id = 98; id <= 102; id++) assertTrue("ritual block " + id, uu.m[id] != null);
        assertTrue(uu.m[129] != null);
        assertEquals("glowstone gives no light", 0, uu.s[89]);
        assertEquals(502, ((iz) ey.a().b().get(500)).c);
        // Walks every recipe: results 509 and 510 together must come from exactly two recipes, and
        // 346 from exactly one, whose a field must be 3.
        int lanterns = 0, rods = 0;
        for (Object recipe : hk.a().b()) {
            int result = ((dt) recipe).b().c;
            if (result == 509 || result == 510) lanterns++;
            if (result == 346) rods++;
            if (result == 346) assertEquals(3, ((is) recipe).a);
        }
        assertEquals(2, lanterns);
        assertEquals(1, rods);
        // migrate on an item with id 504 must leave the id at 504.
        iz old = new iz(504, 1, 0);
        VeilItemRegistry.migrate(old);
        assertEquals(504, old.c);
    }

    @Test public void theIgniterLightsFireButLeavesUnlitTorchesInSurvival() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        // With VS1 0, using the igniter on (0, 63, 0) must set block 51 at y 64 and make b().i()
        // read 1. With VS1 1, using it on block 97 must place nothing above and leave the value at
        // 1.
        TestGame.chat("§0VS1|0");
        TestGame.hold(259);
        game.y = new vf(0, 63, 0, 1, bt.b(0.5, 64, 0.5));
        TestGame.use();
        assertEquals(51, game.f.a(0, 64, 0));
        assertEquals(1, game.h.c.b().i());
        TestGame.chat("§0VS1|1");
        game.f.b(2, 64, 2, 97, 0);
        game.y = new vf(2, 64, 2, 1, bt.b(2.5, 64.5, 2.5));
        TestGame.use();
        assertEquals(0, game.f.a(2, 65, 2));
        assertEquals("the unlit torch does not wear the igniter", 1, game.h.c.b().i());
        TestGame.chat("§0VS1|0");
        game.y = null;
    }

    @Test public void theHandStaysUpAsTheServerUpdatesABurningLantern() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        // Changing only the held 509 stack's third argument from 900 to 901 must keep
        // th.a.f.equipped at 1.0, while another item id must drop it to 0.
        game.h.c.a[0] = new iz(509, 1, 900);
        for (int i = 0; i < 4; i++) TestGame.step();
        game.h.c.a[0] = new iz(509, 1, 901);
        TestGame.step();
        assertEquals(1.0F, th.a.f.equipped, 0);
        game.h.c.a[0] = new iz(50, 1, 0);
        TestGame.step();
        assertEquals("another stack lowers the hand", 0.0F, th.a.f.equipped, 0);
        game.h.c.a[0] = null;
    }

    @Test public void theRecipeViewerLeavesOutTheVeilsOwnItemsAndRecipesAndPreviewsTheCompass() {
        TestGame.join();
        TestGame.step();
        // Pushing the rod must leave the viewer container's c list empty. In the next step every
        // shown item except the compass adds one plain icon draw, so the count grows by
        // shown.size() - 1.
        mod_HowManyItems.pushRecipe(null, new iz(346, 1, 0), false);
        assertTrue("the rod's recipe stays the Veil's", ((hmi.ContainerRecipeViewer) ((id) game.r).j).c.isEmpty());
        int icons = mod_HowManyItems.items.drawn;
        TestGame.step();
        boolean compass = false, lantern = false, rune = false, altar = false;
        for (Object item : mod_HowManyItems.shown) {
            compass |= ((iz) item).c == 345;
            lantern |= ((iz) item).c == 509;
            rune |= veil.ritual.RitualPattern.isRune(((iz) item).c);
            altar |= ((iz) item).c == 101 && ((iz) item).i() == 1;
        }
        assertTrue(compass && altar);
        assertFalse(lantern || rune);
        assertEquals("all but the compass as plain icons", mod_HowManyItems.shown.size() - 1, mod_HowManyItems.items.drawn - icons);
        game.a((da) null);
    }

    @Test public void theCraftingTableCraftsButNotWithAStoryNote() {
        TestGame.step();
        CraftingTable table = new CraftingTable();
        // Slot 0 holds the output, so ingredients 0..8 go into slots 1..9, skipping zeros; the
        // output must be 346.
        for (int i = 0; i < 9; i++) if (RodRecipe.ingredient(i) != 0) table.b(i + 1).c(new iz(RodRecipe.ingredient(i), 1, 0));
        assertEquals(346, table.b(0).a().c);
        // a recipe that takes a note, as a server's could
        hk.a().a(new iz(507, 1, 0), "NP", 'N', new iz(504, 1, 0), 'P', gm.c[339]);
        try {
            table = new CraftingTable();
            table.b(1).c(new iz(504, 1, 0));
            table.b(2).c(new iz(339, 1, 0));
            assertNull(table.b(0).a());
        } finally {
            hk.a().b().remove(hk.a().b().size() - 1);
        }
    }

    @Test public void sticksAroundLeatherCraftAnItemFrame() {
        TestGame.step();
        CraftingTable table = new CraftingTable();
        // Slot 5, the centre of the 3 x 3 grid, gets 334 and the other eight slots get 280; the
        // output must be 514.
        for (int i = 1; i <= 9; i++) table.b(i).c(new iz(i == 5 ? 334 : 280, 1, 0));
        assertEquals(514, table.b(0).a().c);
    }

    @Test public void fuelOnTheCursorRefillsALantern() {
        TestGame.join();
        TestGame.step();
        dc player = (dc) game.h;
        iz[] items = {new iz(509, 1, 900)};
        player.e.e.add(new gp(items, 0));
        player.c.b(new iz(510, 3, 0));
        id inventory = new id();
        inventory.j = player.e;
        game.a(inventory);
        // Right click on the first slot while three 510 sit on the cursor. The stack's value must
        // become LanternRules.refill(900), and the cursor count must drop from 3 to 2.
        int x = (game.r.c - 176) / 2 + 9, y = (game.r.d - 166) / 2 + 19;
        int windowX = x * game.d / game.r.c, windowY = game.e - 1 - y * game.e / game.r.d;
        Mouse.event(1, true, windowX, windowY, 0);
        Mouse.event(1, false, windowX, windowY, 0);
        TestGame.step();
        assertEquals(LanternRules.refill(900), items[0].i());
        assertEquals(2, player.c.i().a);
        player.e.e.clear();
        player.c.b((iz) null);
        game.a((da) null);
        assertNull(game.r);
    }

    @Test public void aRebuiltBlockTakesItsColourFromTheLightTable() throws Exception {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        TestGame.step();
        game.f.b(8, 100, 8, 1, 0);
        // Writes 5 through eb.a on the top and four sides of block 1 at (8, 100, 8), leaving the
        // bottom as it is. The rebuilt colour must match the table pixel at x 0, row game.f.f * 16
        // + 5.
        for (int[] side : new int[][] {{0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
            game.f.a(eb.a, 8 + side[0], 100 + side[1], 8 + side[2], 5);
        }
        TestGame.step();
        BufferedImage table = ImageIO.read(getClass().getResource("/veil/lightcolor1.png"));
        assertEquals("sky light 5 around it, no block light", table.getRGB(0, game.f.f * 16 + 5) & 0xFFFFFF, nw.a.color);
    }

    @Test public void aCompassInTheInventoryShowsTheModsNeedle() {
        TestGame.join();
        TestGame.step();
        dc player = (dc) game.h;
        player.e.e.add(new gp(new iz[] {new iz(345, 1, 0)}, 0));
        id inventory = new id();
        inventory.j = player.e;
        game.a(inventory);
        // The icon draw count must not change over the next step, and the texture bound afterwards
        // must have pixel (8, 5) equal to 0xFFFF1414.
        int drawn = id.l.drawn;
        TestGame.step();
        assertEquals("not the game's own icon", drawn, id.l.drawn);
        BufferedImage icon = game.p.d(GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
        assertEquals(0xFFFF1414, icon.getRGB(8, 5));
        player.e.e.clear();
        game.a((da) null);
    }
}
