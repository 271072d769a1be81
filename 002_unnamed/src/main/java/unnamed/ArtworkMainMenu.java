/*
 * Draws the menu as one 1600x900 picture baked into an OpenGL texture, scaled to fit c by d with
 * its proportions kept and centred, and turns mouse and keyboard input into one of six entries.
 * The draw method maps the mouse into page space, asks VeilArtwork.hit for the entry under it, and
 * rebuilds the texture through VeilArtwork.page only when the highlighted entry or the animation
 * frame changes. texture, painted and paintedFrame form a shared cache: b() and h() reset the
 * markers to force a rebuild, and h() also frees the texture. Clicks and key presses both end in
 * activate.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class ArtworkMainMenu extends da {
    // Вся страница меню запечена в текстуру, клики проверяются через hit-test.
    private int texture = -1;
    /**
     * Entry index last baked into the texture; -99 always forces a rebuild, because hover is never
     * below -1 (a negative hit is replaced by focus, which starts at -1 and then stays in 0..5).
     */
    private int painted = -99;
    private int paintedFrame = -1;
    /**
     * Keyboard-selected entry, -1 until a key moves it; it stands in for hover when the mouse is
     * over no entry.
     */
    private int focus = -1;
    // Меню рисуется на странице 1600x900 с сохранением пропорций.
    private static final double PAGEW = 1600, PAGEH = 900;
    /**
     * Page-to-screen mapping: screenX = left + pageX * scale, and the same with top for y.
     */
    private double scale, left, top;

    // Пересчёт геометрии страницы под текущий размер окна.
    private void geometry() {
        // Example: c=800, d=600 gives scale = min(0.5, 0.667) = 0.5, so the page is 800x450, left
        // = 0 and top = (600 - 450) / 2 = 75, with bands above and below.
        scale = Math.min(c / PAGEW, d / PAGEH);
        left = (c - PAGEW * scale) / 2;
        top = (d - PAGEH * scale) / 2;
    }

    // Размер пункта в пространстве страницы.
    private int buttonWidth() { return (int) Math.round(150.0 / scale); }
    /**
     * Both sizes are divided by scale so an entry keeps 150x20 on screen; at scale 0.5 that is
     * 300x40 page pixels.
     */
    private int buttonHeight() { return (int) Math.round(20.0 / scale); }

    @Override
    public void b() {
        // Resetting painted makes the next draw rebuild the page for the new geometry; with
        // veil.mobile set to "true" and no stored credentials, GuiVeilLogin is opened at once.
        this.e.clear();
        painted = -99;
        paintedFrame = -1;
        geometry();
        if ("true".equals(System.getProperty("veil.mobile"))) {
            if (!VeilTransport.hasCredentials()) {
                this.b.a(new GuiVeilLogin());
            }
        }
    }

    @Override
    public void h() {
        // Frees the texture and clears the markers, so the next draw generates a new one and
        // paints it again.
        if (texture != -1) {
            GL11.glDeleteTextures(texture);
        }
        texture = -1;
        painted = -99;
        paintedFrame = -1;
    }

    @Override
    public void a(int mouseX, int mouseY, float partialTicks) {
        geometry();
        double mX = (mouseX - left) / scale;
        double mY = (mouseY - top) / scale;
        int hover = VeilArtwork.hit(mX, mY, buttonWidth(), buttonHeight());
        if (hover < 0) {
            // With the mouse over no entry, the keyboard focus stays highlighted.
            hover = focus;
        }
        // Текстура перерисовывается при смене выделенного пункта или кадра анимации.
        int frame = VeilArtwork.animationFrame(System.nanoTime());
        if (texture < 0 || painted != hover || paintedFrame != frame) {
            BufferedImage img = VeilArtwork.page(false,
                    b.k == null ? "Странник" : b.k.b, hover, false, frame, buttonWidth(), buttonHeight());
            // Reads the full 1600x900 area as ARGB ints, so the page image must be at least that
            // size.
            int[] rgb = img.getRGB(0, 0, 1600, 900, null, 0, 1600);
            ByteBuffer buf = BufferUtils.createByteBuffer(rgb.length * 4);
            for (int pixel : rgb) {
                // Reorders each ARGB int into R, G, B, A bytes: 0x80FF2010 becomes FF 20 10 80.
                buf.put((byte)(pixel >> 16)).put((byte)(pixel >> 8)).put((byte)pixel)
                        .put((byte)(pixel >> 24));
            }
            // Sets the limit to the bytes written and the position to 0, so the upload reads from
            // the start.
            buf.flip();
            if (texture < 0) {
                // The texture id is made once and reused for every later upload.
                texture = GL11.glGenTextures();
            }
            GL11.glBindTexture(3553, texture);
            GL11.glTexParameteri(3553, 10241, 9729);
            GL11.glTexParameteri(3553, 10240, 9729);
            GL11.glTexImage2D(3553, 0, 32856, 1600, 900, 0, 6408, 5121, buf);
            painted = hover;
            paintedFrame = frame;
        }
        // The whole area is first filled with a flat dark colour with texturing off, so the bands
        // around the page are covered; then the page is drawn on top of it in white, unchanged.
        GL11.glDisable(2896);
        GL11.glDisable(2912);
        GL11.glDisable(2929);
        GL11.glDisable(3553);
        GL11.glColor4f(0.027F, 0.055F, 0.047F, 1.0F);
        quad(0, 0, c, d, false);
        GL11.glEnable(3553);
        GL11.glBindTexture(3553, texture);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        quad(left, top, PAGEW * scale, PAGEH * scale, true);
    }

    /**
     * Draws one four-corner shape at x, y with size w by h; texture coordinate (0,0) sits at the
     * top-left corner and v grows downward, so the image appears upright. With tex false no
     * coordinates are sent.
     */
    private static void quad(double x, double y, double w, double h, boolean tex) {
        GL11.glBegin(7);
        if (tex) GL11.glTexCoord2f(0, 0);
        GL11.glVertex2d(x, y);
        if (tex) GL11.glTexCoord2f(0, 1);
        GL11.glVertex2d(x, y + h);
        if (tex) GL11.glTexCoord2f(1, 1);
        GL11.glVertex2d(x + w, y + h);
        if (tex) GL11.glTexCoord2f(1, 0);
        GL11.glVertex2d(x + w, y);
        GL11.glEnd();
    }

    private void activate(int entry) {
        // A negative index (a click on no entry) does nothing, not even the sound; indices above 5
        // only play the sound.
        if (entry < 0) return;
        this.b.B.a("random.click", 1.0F, 1.0F);
        if (entry == 0) {
            this.b.a(new GuiConnecting(this.b, "203.0.113.10", 25565));
        }

        if (entry == 1) {
            this.b.a(new GuiVeilScreenshots(this));
        }

        if (entry == 2) {
            this.b.a(new GuiOptions(this, this.b.z));
        }

        if (entry == 3) {
            this.b.a(new GuiVeilSkin(this));
        }

        if (entry == 4) {
            this.b.f();
        }

        if (entry == 5) {
            openDiscord();
        }
    }

    // Открывает приглашение в Discord в браузере, при неудаче — через команду ОС.
    private static void openDiscord() {
        final String link = "https://discord.gg/example";
        try {
            // The desktop browser is tried first; any Throwable, including a missing desktop,
            // falls through to the operating system command.
            java.awt.Desktop desktop = java.awt.Desktop.isDesktopSupported() ? java.awt.Desktop.getDesktop() : null;
            if (desktop != null && desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
                desktop.browse(new java.net.URI(link));
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // The opener is chosen by a substring of os.name; a missing property gives "" and so
            // the xdg-open branch.
            String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
            if (os.contains("win")) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", link});
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", link});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", link});
            }
        } catch (Throwable t) {
            // Failure here is only printed; the menu stays open.
            t.printStackTrace();
        }
    }

    @Override
    protected void a(int mouseX, int mouseY, int button) {
        if (button == 0) {
            // Geometry is recomputed because the size may have changed since the last draw; only
            // button 0 acts.
            geometry();
            activate(VeilArtwork.hit((mouseX - left) / scale, (mouseY - top) / scale, buttonWidth(), buttonHeight()));
        }
    }

    // Tab и стрелка вниз — следующий пункт, стрелка вверх — предыдущий, Enter — выбор.
    @Override
    protected void a(char typedChar, int keyCode) {
        // Up uses (focus + 5) % 6, one step back: 0 becomes 5 and -1 becomes 4. Tab or down from
        // -1 or 5 gives 0. Enter with no focus opens entry 0.
        if (keyCode != 15 && keyCode != 208) {
            if (keyCode == 200) {
                focus = (focus + 5) % 6;
            } else if (keyCode == 28 || keyCode == 156) {
                activate(focus < 0 ? 0 : focus);
            }
        } else {
            focus = (focus + 1) % 6;
        }
    }
}
