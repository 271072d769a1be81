/*
 * Drives the title menu with TestGame.key, click and press, asserting which class game.r holds
 * after each input. menu() runs before every test: it first calls game.a((fd) null) when game.f is
 * set, then installs a fresh ArtworkMainMenu, so each test starts from the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.input.Keyboard;

import veil.skin.SkinBinary;

/** The title menu and the screens it opens, driven by keys and clicks through the game loop. */
public class GameScreensTest {
    @Before public void menu() {
        if (game.f != null) game.a((fd) null);
        game.a(new ArtworkMainMenu());
    }

    private static void choose(int entry) {
        // Presses Down entry + 1 times, then Return, so choose(1) presses Down twice. The tests
        // rely on this count: 1 opens the screenshot gallery and 2 the options.
        for (int i = 0; i <= entry; i++) TestGame.key(Keyboard.KEY_DOWN, '\0');
        TestGame.key(Keyboard.KEY_RETURN, '\r');
    }

    @Test public void theGameStartsOnTheMenuAndPlayJoinsTheServer() {
        assertTrue(PatchHooks.titleScreen() instanceof ArtworkMainMenu);
        game.k = new gr("Steve", "-");
        // the first entry of the page (x 80, y 420 of 1600 x 900), clicked on the scaled screen
        double scale = Math.min(game.r.c / 1600.0, game.r.d / 900.0);
        // Maps page point (100, 430) onto game.r's c and d, with the page scaled to fit and
        // centred. E.g. for 800 x 600, scale = min(0.5, 0.667) = 0.5, the page is 450 high, so x =
        // 0 + 50 = 50 and y = 75 + 215 = 290.
        TestGame.click((int) ((game.r.c - 1600 * scale) / 2 + 100 * scale), (int) ((game.r.d - 900 * scale) / 2 + 430 * scale));
        assertTrue(game.f instanceof mm);
        assertEquals("Steve", ((tk) game.h).l);
        assertNull(game.r);
    }

    @Test public void optionsAndBack() {
        da menu = game.r;
        choose(2);
        assertTrue(game.r instanceof GuiOptions);
        TestGame.press(200);
        assertEquals(menu, game.r);
    }

    @Test public void screenshotsGalleryOpensAnImageAndGoesBack() throws Exception {
        File folder = new File(TestGame.dir, "screenshots");
        folder.mkdirs();
        // One 32 x 18 PNG gives the gallery an image. Return opens it, the first Escape must
        // return to the gallery and the second to the menu.
        ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "2026-01-01_10.00.00.png"));
        da menu = game.r;
        choose(1);
        assertTrue(game.r instanceof GuiVeilScreenshots);
        da gallery = game.r;
        TestGame.key(Keyboard.KEY_RETURN, '\r');
        TestGame.key(Keyboard.KEY_ESCAPE, '\0');
        assertEquals("Escape leaves the viewer first", gallery, game.r);
        TestGame.key(Keyboard.KEY_ESCAPE, '\0');
        assertEquals(menu, game.r);
    }

    @Test public void skinIsChosenSavedAndSent() throws Exception {
        File png = new File(TestGame.dir, "mine.png");
        BufferedImage skin = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(8, 8, 0xFF336699);
        ImageIO.write(skin, "png", png);
        TestGame.join();
        game.a(new GuiVeilSkin(null));
        // After a step, preview pixel (8, 8) must equal the written colour. Press 3 must save
        // skins/veil-skin.png and send a SET frame as the last packet, and a received REJECT frame
        // must set the refusal status.
        VeilSkinClient.select(game, png.toPath());
        TestGame.step();
        assertEquals(0xFF336699, VeilSkinClient.preview(game).getRGB(8, 8));
        TestGame.press(3);
        assertTrue(new File(TestGame.dir, "skins/veil-skin.png").isFile());
        List<ki> sent = TestGame.sent();
        VeilSkinPacket packet = (VeilSkinPacket) sent.get(sent.size() - 1);
        assertEquals(SkinBinary.SET, packet.frame.kind);
        TestGame.receive(new VeilSkinPacket(SkinBinary.empty(SkinBinary.REJECT)));
        assertEquals("Ошибка: сервер отклонил скин", VeilSkinClient.status(game));
    }

    @Test public void lostConnectionShowsTheDisconnectScreen() {
        nb handler = TestGame.join();
        // An end-of-stream disconnect must show DisconnectScreen and clear game.f; press 0 must
        // return to the menu.
        handler.a("disconnect.endOfStream");
        assertTrue(game.r instanceof DisconnectScreen);
        assertNull(game.f);
        TestGame.press(0);
        assertTrue(game.r instanceof ArtworkMainMenu);
    }

    @Test public void mobileSignInOpensWithoutCredentialsAndReportsARefusedCheck() throws Exception {
        // The property is cleared in finally, so later tests run without mobile mode. Credentials
        // are cleared first, so the menu opens GuiVeilLogin.
        System.setProperty("veil.mobile", "true");
        try {
            VeilTransport.clearCredentials();
            game.a(new ArtworkMainMenu());
            assertTrue(game.r instanceof GuiVeilLogin);
            for (char c : "Steve".toCharArray()) TestGame.key(Keyboard.KEY_A, c);
            TestGame.key(Keyboard.KEY_TAB, '\t');
            for (char c : "short".toCharArray()) TestGame.key(Keyboard.KEY_A, c);
            TestGame.key(Keyboard.KEY_RETURN, '\r');
            ke signIn = (ke) game.r.e.get(0);
            // After Return with the five-letter password, g on game.r.e.get(0) must already be
            // true. After the password is lengthened and control 0 is pressed, the loop polls up
            // to 200 times, 20 ms apart, until g is true again. No credentials may be stored
            // afterwards.
            assertTrue("a short password is refused before any request", signIn.g);
            for (char c : "-and-longer".toCharArray()) TestGame.key(Keyboard.KEY_A, c);
            TestGame.press(0);
            for (int i = 0; i < 200 && !signIn.g; i++) {
                Thread.sleep(20);
                TestGame.step();
            }
            assertTrue(signIn.g);
            assertTrue(game.r instanceof GuiVeilLogin);
            assertFalse(VeilTransport.hasCredentials());
        } finally {
            System.clearProperty("veil.mobile");
        }
    }
}
