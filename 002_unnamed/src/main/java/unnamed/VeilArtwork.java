/*
 * Renders the menu and login pages into fixed-size RGB images and hit-tests the menu's buttons.
 * The shorter page overloads fill in the current animation frame and the default control size. The
 * full overload then layers the background, the figure frame, two gradient shades and either the
 * menu or the login content. Images and the font are loaded lazily from the classpath and cached
 * in static fields behind synchronized getters. A missing or unreadable resource raises
 * IllegalStateException. hit repeats drawMenu's row arithmetic, so the two must change together.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Draws the main menu and login screens with Java2D: a background image, an animated
 * 48-frame figure (4 seconds per loop), Monocraft text and Russian labels.
 */
public final class VeilArtwork {
	/**
	 * Canvas size for every page; shade fills exactly this area.
	 */
	public static final int W = 1600, H = 900;
	public static final int FRAMES = 48;
	public static final int CYCLE_MS = 4000;
	public static final Color INK = new Color(235, 236, 222), MUTED = new Color(190, 203, 187);
	/**
	 * Null until first use; the synchronized getters below fill them once and return the cached
	 * image afterwards.
	 */
	private static BufferedImage forest, vanillaGui;
	private static final BufferedImage[] steve = new BufferedImage[FRAMES];
	private static Font pixelFont;
	/**
	 * Turns a missing resource or an image ImageIO cannot decode into an IllegalStateException
	 * that wraps an IOException, so callers get either an image or an unchecked failure, never
	 * null.
	 */
	private static BufferedImage load(String path) {
		try (InputStream in = VeilArtwork.class.getResourceAsStream(path)) {
			if (in == null) throw new IOException("Missing resource: " + path);
			BufferedImage image = ImageIO.read(in);
			if (image == null) throw new IOException("Unreadable image: " + path);
			return image;
		} catch (IOException failure) {
			throw new IllegalStateException(failure);
		}
	}
	private static synchronized BufferedImage background() { if (forest == null) forest = load("/veil/menu/background.png"); return forest; }
	private static synchronized BufferedImage buttonTexture() { if (vanillaGui == null) vanillaGui = load("/veil/menu/gui.png"); return vanillaGui; }
	private static synchronized BufferedImage actor(int index) {
		// floorMod wraps any index, negatives included, into 0 to 47: -1 becomes 47 and 50 becomes
		// 2. Frames below 10 get a leading zero, so frame 7 loads steve-07.png.
		int frame = Math.floorMod(index, FRAMES);
		if (steve[frame] == null) steve[frame] = load("/veil/menu/steve-" + (frame < 10 ? "0" : "") + frame + ".png");
		return steve[frame];
	}
	/**
	 * The font is created once at its default size and resized per call through deriveFont in
	 * font().
	 */
	private static synchronized Font baseFont() {
		if (pixelFont == null) {
			try (InputStream in = VeilArtwork.class.getResourceAsStream("/veil/menu/Monocraft.ttf")) {
				if (in == null) throw new IOException("Missing Monocraft font");
				pixelFont = Font.createFont(Font.TRUETYPE_FONT, in);
			} catch (Exception failure) {
				throw new IllegalStateException("Cannot load menu font", failure);
			}
		}
		return pixelFont;
	}
	public static Font font(float size) {
		return baseFont().deriveFont(size);
	}
	/**
	 * Reduces the clock modulo 4 000 000 000 ns, multiplies by 48 and divides by the cycle. For
	 * example, 2 500 000 000 ns gives 2.5e9 × 48 / 4e9 = 30. The product stays below 1.92e11, well
	 * inside long range.
	 */
	public static int animationFrame(long nanos) { return (int)(Math.floorMod(nanos, CYCLE_MS * 1_000_000L) * FRAMES / (CYCLE_MS * 1_000_000L)); }
	/**
	 * Turns off antialiasing and uses nearest-neighbour scaling, so pixel-art images and the pixel
	 * font stay sharp when stretched.
	 */
	public static void quality(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
	public static void text(Graphics2D g, String s, int x, int y, int size, Color color) {
		// Draws a translucent near-black copy 2 px right and 3 px down first, so the coloured text
		// lands on top of its shadow; the font and colour of g stay changed afterwards.
		g.setFont(font(size)); g.setColor(new Color(7, 11, 10, 190)); g.drawString(s, x + 2, y + 3); g.setColor(color); g.drawString(s, x, y);
	}
	/**
	 * The first gradient darkens the left side, where the text sits, fading to almost clear from
	 * 75% of the width. The second darkens the top lightly and the bottom strongly.
	 */
	private static void shade(Graphics2D g) {
		g.setPaint(new LinearGradientPaint(0, 0, W, 0, new float[]{0f, .27f, .51f, .75f, 1f}, new Color[]{
			new Color(8, 13, 13, 240), new Color(8, 13, 13, 196), new Color(8, 13, 13, 84), new Color(8, 13, 13, 8), new Color(8, 13, 13, 8)}));
		g.fillRect(0, 0, W, H);
		g.setPaint(new LinearGradientPaint(0, 0, 0, H, new float[]{0f, .28f, .73f, 1f}, new Color[]{
			new Color(5, 9, 9, 64), new Color(5, 9, 9, 0), new Color(5, 9, 9, 0), new Color(5, 9, 9, 204)}));
		g.fillRect(0, 0, W, H);
	}
	public static BufferedImage page(boolean loginMode, String playerName, int selected) {
		return page(loginMode, playerName, selected, false, animationFrame(System.nanoTime()));
	}
	public static BufferedImage page(boolean loginMode, String playerName, int selected, boolean registerMode) {
		return page(loginMode, playerName, selected, registerMode, animationFrame(System.nanoTime()));
	}
	public static BufferedImage page(boolean loginMode, String playerName, int selected, boolean registerMode, int animationFrame) {
		// Default control width is 563, and the height is 75 in login mode or 62 otherwise; the
		// login layout does not read these values.
		return page(loginMode, playerName, selected, registerMode, animationFrame, 563, loginMode ? 75 : 62);
	}
	/**
	 * playerName, controlW and controlH are used only in menu mode; selected is compared against
	 * button indexes, so -1 highlights nothing.
	 */
	public static BufferedImage page(boolean loginMode, String playerName, int selected, boolean registerMode, int animationFrame, int controlW, int controlH) {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics(); quality(g);
		g.drawImage(background(), 0, 0, null);
		// The figure is stretched into a 713×775 box and placed further right on the menu than on
		// the login page.
		g.drawImage(actor(animationFrame), loginMode ? 750 : 830, 125, 713, 775, null);
		shade(g);
		if (loginMode) drawLogin(g, registerMode, selected); else drawMenu(g, playerName, selected, controlW, controlH);
		g.dispose(); return image;
	}
	private static void drawMenu(Graphics2D g, String name, int selected, int controlW, int controlH) {
		text(g, "MINECRAFT", 96, 255, 88, INK);
		text(g, "THE VEIL", 96, 350, 88, INK);
		text(g, "BETA 1.7.3", 98, 395, 20, MUTED);
		String[] labels = {"Войти на сервер", "Скриншоты", "Настройки", "Скин", "Выйти"};
		// Row height is capped at 58 pixels; the gap between rows scales with it.
		int h = Math.min(controlH, 58), gap = Math.max(6, (int)Math.round(h * .15)), y0 = 420, stride = h + gap;
		// Row i here is the value hit returns for a click on it.
		for (int i = 0; i < labels.length; i++) button(g, 80, y0 + i * stride, controlW, h, labels[i], selected == i);
		// The Discord button width is clamped to 160 to 180 and its height to at most 48. It sits
		// at least 10 px below the last row; with the defaults, dy = 420 + 268 + 58 + 18 = 764.
		int dw = Math.max(160, Math.min(controlW, 180)), dh = Math.min(h, 48), dy = y0 + 4 * stride + h + Math.max(10, gap * 2);
		discordButton(g, 80, dy, dw, dh, selected == 5);

		// Player panel in the top right corner; the name shrinks to fit its width.
		int px = 1248, py = 42, pw = 312, ph = 96;
		g.setColor(new Color(0, 0, 0, 110)); g.fillRect(px + 4, py + 4, pw, ph);
		g.setColor(new Color(14, 20, 17, 220)); g.fillRect(px, py, pw, ph);
		g.setColor(new Color(106, 119, 106)); g.drawRect(px, py, pw - 1, ph - 1);
		text(g, "СТРАННИК", px + 22, py + 33, 16, MUTED);
		// A null or blank name is replaced by a fixed default label.
		String stalker = name == null ? "" : name.trim(); if (stalker.length() == 0) stalker = "Игрок";
		// Shrinks the size one point at a time from 26 until the name fits in pw - 44 = 268 px; at
		// 16 it stops and draws the name even if it still overflows.
		int sz = 26; while (sz > 16 && g.getFontMetrics(font(sz)).stringWidth(stalker) > pw - 44) sz--;
		text(g, stalker, px + 22, py + 73, sz, INK);
	}
	private static void drawLogin(Graphics2D g, boolean registerMode, int selected) {
		text(g, registerMode ? "РЕГИСТРАЦИЯ" : "ВОЙТИ В ИГРУ", 96, 248, 58, INK);
		text(g, "MINECRAFT THE VEIL  ·  BETA 1.7.3", 96, 299, 19, MUTED);
		// The panel is taller in register mode to hold the third field label.
		int pw = 640, px = 96, py = 335, ph = registerMode ? 478 : 393;
		g.setColor(new Color(12, 18, 17, 222)); g.fillRect(px, py, pw, ph);
		g.setColor(new Color(81, 100, 82)); g.drawRect(px, py, pw - 1, ph - 1);
		g.setColor(new Color(9, 12, 11)); g.fillRect(px + 5, py + 5, 3, ph - 5);
		text(g, "НИК", px + 25, py + 58, 17, MUTED);
		text(g, "ПАРОЛЬ", px + 25, py + 165, 17, MUTED);
		if (registerMode) text(g, "ПОВТОРИ ПАРОЛЬ", px + 25, py + 271, 17, MUTED);
		// This is the page's only button, so only selected == 0 highlights it.
		button(g, px + 29, py + (registerMode ? 354 : 261), 570, 57, registerMode ? "Создать аккаунт" : "Войти на сервер", selected == 0);
		text(g, registerMode ? "Вход" : "Регистрация", px + 26, py + (registerMode ? 456 : 369), 17, MUTED);
	}
	/**
	 * Builds Discord's logo outline in a 24-unit box scaled to {@code size},
	 * with the two eyes cut out.
	 */
	public static Shape discordIcon(double x, double y, double size) {
		// One unit of the 24-unit design box maps to s pixels; a size of 24 draws at 1:1.
		double s = size / 24.0;
		Path2D.Double p = new Path2D.Double();
		p.moveTo(x + 20.317 * s, y + 4.370 * s);
		p.curveTo(x + 18.700 * s, y + 3.600 * s, x + 16.900 * s, y + 3.100 * s, x + 15.432 * s, y + 2.855 * s);
		p.curveTo(x + 15.222 * s, y + 3.230 * s, x + 14.988 * s, y + 3.719 * s, x + 14.824 * s, y + 4.105 * s);
		p.curveTo(x +  13.000 * s, y + 3.830 * s, x + 11.000 * s, y + 3.830 * s, x + 9.176 * s, y + 4.105 * s);
		p.curveTo(x + 9.012 * s, y + 3.719 * s, x + 8.778 * s, y + 3.230 * s, x + 8.568 * s, y + 2.855 * s);
		p.curveTo(x + 7.100 * s, y + 3.100 * s, x + 5.300 * s, y + 3.600 * s, x + 3.683 * s, y + 4.370 * s);
		p.curveTo(x + 0.533 * s, y + 9.046 * s, x - 0.320 * s, y + 13.580 * s, x + 0.099 * s, y + 18.057 * s);
		p.curveTo(x + 2.100 * s, y + 19.500 * s, x + 4.200 * s, y + 20.600 * s, x + 6.092 * s, y + 21.087 * s);
		p.curveTo(x + 6.554 * s, y + 20.457 * s, x + 6.966 * s, y + 19.792 * s, x + 7.318 * s, y + 19.093 * s);
		p.curveTo(x + 6.6 * s, y + 18.8 * s, x + 5.9 * s, y + 18.4 * s, x + 5.446 * s, y + 18.201 * s);
		p.curveTo(x + 5.57 * s, y + 18.1 * s, x + 5.7 * s, y + 18.0 * s, x + 5.818 * s, y + 17.909 * s);
		p.curveTo(x + 9.747 * s, y + 19.702 * s, x + 14.253 * s, y + 19.702 * s, x + 18.182 * s, y + 17.909 * s);
		p.curveTo(x + 18.3 * s, y + 18.0 * s, x + 18.43 * s, y + 18.1 * s, x + 18.554 * s, y + 18.201 * s);
		p.curveTo(x + 18.1 * s, y + 18.4 * s, x + 17.4 * s, y + 18.8 * s, x + 16.682 * s, y + 19.093 * s);
		p.curveTo(x + 17.034 * s, y + 19.792 * s, x + 17.446 * s, y + 20.457 * s, x + 17.908 * s, y + 21.087 * s);
		p.curveTo(x + 19.800 * s, y + 20.600 * s, x + 21.900 * s, y + 19.500 * s, x + 23.901 * s, y + 18.057 * s);
		p.curveTo(x + 24.4 * s, y + 12.88 * s, x + 23.06 * s, y + 8.38 * s, x + 20.317 * s, y + 4.370 * s);
		p.closePath();
		// Each eye is an ellipse of 3.6 × 4.4 units centred at (8.02, 12.91) or (15.98, 12.91),
		// subtracted from the outline.
		Area a = new Area(p);
		a.subtract(new Area(new Ellipse2D.Double(x + 8.020 * s - 1.8 * s, y + 12.910 * s - 2.2 * s, 3.6 * s, 4.4 * s)));
		a.subtract(new Area(new Ellipse2D.Double(x + 15.980 * s - 1.8 * s, y + 12.910 * s - 2.2 * s, 3.6 * s, 4.4 * s)));
		return a;
	}
	public static void discordButton(Graphics2D g, int x, int y, int w, int h, boolean hot) {
		// Copies a 200×20 strip of the GUI texture starting at row 66, or row 86 when hot,
		// stretched to w×h.
		int v = hot ? 86 : 66; g.drawImage(buttonTexture(), x, y, x + w, y + h, 0, v, 200, v + 20, null);
		// Icon and label are centred together inside the button.
		int icon = (int)(h * .54), iy = y + (h - icon) / 2;
		// The icon is 54% and the font 40% of the button height; for h = 48 that gives a 25 px
		// icon and 19 pt text.
		int fontSize = (int)(h * .4); g.setFont(font(fontSize)); FontMetrics metrics = g.getFontMetrics(); String label = "Discord";
		int gap = 10, labelW = metrics.stringWidth(label); int ix = x + (w - (icon + gap + labelW)) / 2, tx = ix + icon + gap;
		int ty = y + (h - metrics.getHeight()) / 2 + metrics.getAscent();
		// Antialiasing is switched on in a separate Graphics copy, so the smooth icon does not
		// undo the pixel-art hints set on g.
		Graphics2D icon2 = (Graphics2D)g.create(); icon2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The shadow is the same shape moved 1 px right and 2 px down, filled before the glyph.
		Shape shadow = discordIcon(ix + 1, iy + 2, icon);
		icon2.setColor(new Color(7, 11, 10, 190)); icon2.fill(shadow);
		Shape glyph = discordIcon(ix, iy, icon);
		icon2.setColor(hot ? new Color(138, 155, 255) : new Color(104, 124, 237)); icon2.fill(glyph); icon2.dispose();
		text(g, label, tx, ty, fontSize, hot ? new Color(255, 255, 160) : INK);
	}
	public static void button(Graphics2D g, int x, int y, int w, int h, String label, boolean hot) {
		int v = hot ? 86 : 66; g.drawImage(buttonTexture(), x, y, x + w, y + h, 0, v, 200, v + 20, null);
		int fontSize = 23;
		g.setFont(font(fontSize)); FontMetrics metrics = g.getFontMetrics();
		// The label is centred horizontally by its measured width and vertically by the font
		// height, offset by the ascent to reach the baseline.
		text(g, label, x + (w - metrics.stringWidth(label)) / 2, y + (h - metrics.getHeight()) / 2 + metrics.getAscent(), fontSize, hot ? new Color(255, 255, 160) : INK);
	}
	/**
	 * The defaults match page's menu defaults of 563×62, so clicks line up with the drawn buttons.
	 */
	public static int hit(double x, double y) { return hit(x, y, 563, 62); }
	public static int hit(double x, double y, int controlW, int controlH) {
		// Returns the row 0 to 4, 5 for the Discord button, or -1 on a miss; every bound is
		// inclusive at the start and exclusive at the end.
		int h = Math.min(controlH, 58), gap = Math.max(6, (int)Math.round(h * .15)), y0 = 420, stride = h + gap;
		if (x >= 80 && x < 80 + controlW) for (int i = 0; i < 5; i++) if (y >= y0 + i * stride && y < y0 + i * stride + h) return i;
		int dw = Math.max(160, Math.min(controlW, 180)), dh = Math.min(h, 48), dy = y0 + 4 * stride + h + Math.max(10, gap * 2);
		if (x >= 80 && x < 80 + dw && y >= dy && y < dy + dh) return 5;
		return -1;
	}
	/**
	 * Loads the app icon from the classpath, then from assets/icon.png in the
	 * working directory, and otherwise draws a simple fallback icon.
	 */
	public static BufferedImage icon() {
		// A read error here is ignored and the file fallback is tried next.
		try (InputStream in = VeilArtwork.class.getResourceAsStream("/veil/menu/icon.png")) {
			if (in != null) {
				BufferedImage image = ImageIO.read(in);
				if (image != null) return image;
			}
		} catch (IOException ignored) {
		}
		File source = new File("assets/icon.png");
		if (source.isFile()) {
			try {
				BufferedImage image = ImageIO.read(source);
				if (image != null) return image;
			} catch (IOException ignored) {
			}
		}
		// Fallback icon drawn in code.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB); Graphics2D g = image.createGraphics(); quality(g);
		g.setColor(new Color(19, 35, 29)); g.fillRoundRect(0, 0, 64, 64, 14, 14);
		g.setColor(INK); g.setStroke(new BasicStroke(3f)); g.drawLine(19,48,19,16); g.drawLine(19,16,45,16); g.drawLine(45,16,45,40); g.drawLine(27,48,45,48);
		g.dispose(); return image;
	}
	public static void main(String[] args) throws Exception {
		// Writes three PNGs to args[0], args[1] and args[2]: the menu with the first row selected,
		// the login page with nothing selected, and the icon. Fewer than three arguments throws
		// ArrayIndexOutOfBoundsException.
		ImageIO.write(page(false, "Player", 0), "png", new File(args[0]));
		ImageIO.write(page(true, "Player", -1), "png", new File(args[1]));
		ImageIO.write(icon(), "png", new File(args[2]));
	}
}
