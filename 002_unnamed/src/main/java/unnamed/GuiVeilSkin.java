/*
 * Lets the user pick, reset or save a skin and shows a flat front view of it. The selection itself
 * is held by VeilSkinClient; the screen only caches a texture made from its preview image. On
 * Android (system property veil.mobile) picking goes through VeilSkinClient.beginMobilePick. On
 * the desktop VeilDesktopSkinPicker is started by the button and polled on each draw.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.lwjgl.opengl.GL11;

public final class GuiVeilSkin extends da {
	private final da parent;
	/**
	 * `drawn` is the preview image last turned into `previewTexture`, so a new texture is made
	 * only when VeilSkinClient returns a different object; -1 means none exists.
	 */
	private int previewTexture = -1;
	private BufferedImage drawn;
	private String notice = "";
	private boolean error;
	public GuiVeilSkin(da parent) { this.parent = parent; }

	/**
	 * Preview pixel scale clamped to 2..5; e.g. d = 300 gives 150/32 = 4, so the 32-unit-tall
	 * figure is 128 pixels tall and buttonTop() is 33+128+43 = 204.
	 */
	private int scale() { return Math.max(2, Math.min(5, (d - 150) / 32)); }
	private int buttonTop() { return 33 + 32 * scale() + 43; }

	@Override
	@SuppressWarnings("unchecked")
	public void b() {
		e.clear();
		int left = c / 2 - 120;
		int top = buttonTop();
		e.add(new ke(1, left, top, 240, 20, "\u0412\u044b\u0431\u0440\u0430\u0442\u044c PNG"));
		e.add(new ke(2, left, top + 25, 240, 20, "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u0441\u043a\u0438\u043d"));
		e.add(new ke(3, left, top + 50, 240, 20, "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u044c"));
	}

	@Override
	public void h() {
		if (previewTexture >= 0) {
			// The cached texture id is handed back through b.p.c and reset to -1, so a reopened
			// screen builds a fresh one.
			b.p.c(previewTexture);
			previewTexture = -1;
		}
		drawn = null;
	}

	private void saveAndClose() {
		VeilSkinClient.save(b);
		b.a(parent);
	}

	@Override
	protected void a(ke button) {
		// Save also closes the screen back to `parent`, as Escape does below.
		if (button.f == 3) { saveAndClose(); return; }
		if (button.f == 2) {
			try { VeilSkinClient.reset(b); notice = "\u0421\u043a\u0438\u043d \u0441\u0431\u0440\u043e\u0448\u0435\u043d"; error = false; }
			catch (IOException e) { notice = e.getMessage(); error = true; }
			return;
		}
		if (button.f != 1) return;
		if (Boolean.getBoolean("veil.mobile")) {
			if (VeilSkinClient.beginMobilePick(b)) {
				notice = "\u0412\u044b\u0431\u0435\u0440\u0438 PNG \u0432 \u043e\u043a\u043d\u0435 Android";
				error = false;
			} else {
				notice = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u043e\u0440 PNG";
				error = true;
			}
		} else {
			// On the desktop a false result from begin is shown as a neutral notice, not an error.
			notice = VeilDesktopSkinPicker.begin(b.m)
					? "\u0412\u044b\u0431\u0435\u0440\u0438 PNG \u0432 \u043e\u043a\u043d\u0435 Windows (Alt+Tab)"
					: "\u041e\u043a\u043d\u043e \u0432\u044b\u0431\u043e\u0440\u0430 PNG \u0443\u0436\u0435 \u043e\u0442\u043a\u0440\u044b\u0442\u043e";
			error = false;
		}
	}

	@Override
	protected void a(char character, int keyCode) {
		// Key code 1 is LWJGL's Escape, which saves before leaving.
		if (keyCode == 1) saveAndClose();
		else super.a(character, keyCode);
	}

	private void part(int x, int y, int w, int h, int u, int v, int su, int sv) {
		// Texture coordinates are normalised against a 64×32 atlas, so (u, v, su, sv) are skin
		// pixels and (x, y, w, h) screen pixels.
		float u0 = u / 64f, v0 = v / 32f, u1 = (u + su) / 64f, v1 = (v + sv) / 32f;
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(u0, v0); GL11.glVertex2i(x, y);
		GL11.glTexCoord2f(u0, v1); GL11.glVertex2i(x, y + h);
		GL11.glTexCoord2f(u1, v1); GL11.glVertex2i(x + w, y + h);
		GL11.glTexCoord2f(u1, v0); GL11.glVertex2i(x + w, y);
		GL11.glEnd();
	}

	@Override
	public void a(int mouseX, int mouseY, float deltaTick) {
		if (!Boolean.getBoolean("veil.mobile")) {
			// A pick result carries either an error, a file, or neither, and neither means the
			// dialog was cancelled.
			VeilDesktopSkinPicker.Pick pick = VeilDesktopSkinPicker.poll();
			if (pick != null) {
				if (pick.error != null) { notice = pick.error; error = true; }
				else if (pick.file != null) {
					try {
						VeilSkinClient.select(b, pick.file.toPath());
						notice = "\u0421\u043a\u0438\u043d \u0432\u044b\u0431\u0440\u0430\u043d: " + pick.file.getName();
						error = false;
					} catch (IOException | IllegalArgumentException e) { notice = e.getMessage(); error = true; }
				} else { notice = "\u0412\u044b\u0431\u043e\u0440 \u0441\u043a\u0438\u043d\u0430 \u043e\u0442\u043c\u0435\u043d\u0451\u043d"; error = false; }
			}
		}
		a(0, 0, c, d, 0xf009130f);
		a(c / 2 - 165, 7, c / 2 + 165, Math.min(d - 7, buttonTop() + 85), 0xff1a2a21);
		g.a("THE VEIL / Скин", c / 2 - g.a("THE VEIL / Скин") / 2, 17, 0xe9e6d1);
		BufferedImage selected = VeilSkinClient.preview(b);
		if (selected != drawn) {
			if (previewTexture >= 0) b.p.c(previewTexture);
			previewTexture = selected == null ? -1 : b.p.a(selected);
			drawn = selected;
		}
		// Without a selected skin the stock character texture is drawn.
		int texture = previewTexture >= 0 ? previewTexture : b.p.b("/mob/char.png");
		// The attribute push saves the blend, texture and colour state changed below, and the
		// matching pop restores it for the widgets drawn afterwards.
		GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT);
		GL11.glEnable(GL11.GL_TEXTURE_2D); GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		// Nearest filtering keeps single skin pixels as sharp blocks when scaled up.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glColor4f(1f, 1f, 1f, 1f);
		// The figure is 16 units wide from cx+4u to cx+20u, centred on c/2; head, hat overlay,
		// body, one arm region drawn on both sides and one leg region drawn twice use the front
		// faces of the classic skin layout.
		int u = scale(); int cx = c / 2 - 12 * u; int y = 33;
		part(cx + 8 * u, y, 8 * u, 8 * u, 8, 8, 8, 8);
		part(cx + 8 * u, y, 8 * u, 8 * u, 40, 8, 8, 8);
		part(cx + 8 * u, y + 8 * u, 8 * u, 12 * u, 20, 20, 8, 12);
		part(cx + 4 * u, y + 8 * u, 4 * u, 12 * u, 44, 20, 4, 12);
		part(cx + 16 * u, y + 8 * u, 4 * u, 12 * u, 44, 20, 4, 12);
		part(cx + 8 * u, y + 20 * u, 4 * u, 12 * u, 4, 20, 4, 12);
		part(cx + 12 * u, y + 20 * u, 4 * u, 12 * u, 4, 20, 4, 12);
		GL11.glPopAttrib();
		String mobile = VeilSkinClient.status(b);
		// While the notice is still the literal Android prompt and the mobile pick is no longer
		// waiting, the notice takes VeilSkinClient's status, and an error is inferred from that
		// status's two failure prefixes.
		if (notice.equals("Выбери PNG в окне Android") && !VeilSkinClient.mobileWaiting()) {
			notice = mobile;
			error = mobile.startsWith("Ошибка") || mobile.startsWith("Не удалось");
		}
		int infoY = 33 + 32 * u;
		g.a(mobile, c / 2 - g.a(mobile) / 2, infoY + 5, 0xbad1bd);
		String format = "PNG 64×32 или 64×64";
		g.a(format, c / 2 - g.a(format) / 2, infoY + 20, 0xa8b9a8);
		if (!notice.isEmpty())
			g.a(notice, c / 2 - g.a(notice) / 2,
					Math.min(d - 14, buttonTop() + 78), error ? 0xff5555 : 0xc9d6c2);
		super.a(mouseX, mouseY, deltaTick);
	}
}
