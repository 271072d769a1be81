/*
 * Runs two build tools' main methods directly. VeilArtwork writes two 1600 x 900 pages and a
 * 64-pixel-wide icon into a temp directory. RodRecipe prints its recipe, which is captured by
 * swapping System.out for a buffer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import veil.crafting.RodRecipe;

/** The build tools: the artwork pages and icon, and the rod recipe as JSON for the server. */
public class DevToolsTest {
    @Test public void artworkPagesAndIconAreWritten() throws Exception {
        File dir = Files.createTempDirectory("veil-art").toFile();
        File menu = new File(dir, "menu.png"), login = new File(dir, "login.png"), icon = new File(dir, "icon.png");
        VeilArtwork.main(new String[] {menu.getPath(), login.getPath(), icon.getPath()});
        BufferedImage page = ImageIO.read(menu);
        assertEquals(1600, page.getWidth());
        assertEquals(900, page.getHeight());
        assertEquals(1600, ImageIO.read(login).getWidth());
        assertEquals(64, ImageIO.read(icon).getWidth());
        // hit maps page coordinates to an entry index: (100, 440) must give entry 0 and (100, 800)
        // entry 5.
        assertEquals("the Play entry is where clicks find it", 0, VeilArtwork.hit(100, 440));
        assertEquals(5, VeilArtwork.hit(100, 800));
    }

    @Test public void theRodRecipeIsPrintedAsJson() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            RodRecipe.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String json = printed.toString().trim();
        // Only the JSON's opening fields and the result id 346 are checked.
        assertTrue(json, json.startsWith("{\"schema\":1,\"width\":3,\"height\":3,\"ingredients\":["));
        assertTrue(json.contains("\"result\":{\"id\":346,"));
    }
}
