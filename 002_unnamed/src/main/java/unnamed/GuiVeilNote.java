/*
 * Draws and drives a paper-style screen that shows either one note (pages is null) or a diary
 * built by diary(), whose list of note numbers can be paged through and switched to a magic guide
 * tab. b() snapshots the world and player, then calls layout(), which sizes the page and rebuilds
 * every control; layout() runs again after each page turn or tab switch so the arrows and counter
 * stay current. Drawing happens under a 0.75 scale centred on the screen, and mouse coordinates
 * are mapped back through logical() before hit tests. Closing through closeRead() reports a
 * finished read, while h() reports an unfinished one otherwise.
 */
package unnamed;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

import veil.crafting.RodRecipe;
import veil.notes.NoteCatalog;

public final class GuiVeilNote extends da {
    private static final float SCALE = 0.75f;
    /**
     * Nine slot ids read row by row by recipes() for the first kind 2 recipe; a 0 marks an empty
     * slot that is skipped.
     */
    private static final int[] LANTERN_RECIPE = {0, 266, 0, 20, 510, 341, 0, 266, 0};
    /**
     * Note number handed to NoteCatalog for the title, lines and illustration kind; in diary mode
     * turn() replaces it with the current page's item.
     */
    private int data;
    private String readToken;
    /**
     * Set by closeRead() so that h() does not send a second close report with false.
     */
    private boolean finished;
    /**
     * Keeps the open sound to the first b() call even if b() runs again on the same instance.
     */
    private boolean openSoundPlayed;
    /**
     * Null selects single-note mode; any list, even an empty one, selects diary mode with tabs,
     * counter and arrows.
     */
    private List<Integer> pages;
    private int page;
    private boolean magic;
    /**
     * Index into the magic guide, kept separate from page so each tab remembers its own position.
     */
    private int magicPage;
    private int learnedTomes;
    /**
     * Volume to jump to on the next layout(), which resets it to 0 so later layouts keep the
     * reader's place.
     */
    private int initialVolume;
    private VeilMagicGuide guide;
    private final bb items = new bb();
    /**
     * Holds the scissor box found before drawContents() changes it; only the first four entries
     * are read back.
     */
    private final IntBuffer savedScissor = BufferUtils.createIntBuffer(16);
    private int left;
    private int top;
    private int width;
    private int height;
    private int contentHeight;
    private int bodyTop;
    private int bodyBottom;
    private int sideContentX;
    private int textColumnWidth;
    private int textContentX;
    private int recipeContentY;
    private int pageCountY;
    private int tabBottom;
    private int storyArtX;
    private int storyArtY;
    private int storyArtWidth;
    private int storyArtHeight;
    private int closeSize;
    private float contentScale;
    /**
     * openedWorld and openedPlayer are compared in f() each tick; a change in either drops the
     * screen.
     */
    private fd openedWorld;
    private dc openedPlayer;
    private long openedAt;

    public GuiVeilNote(final int data) {
        this.data = data;
    }

    public GuiVeilNote(final int data, final String token) {
        this(data);
        readToken = token;
    }

    public static GuiVeilNote diary(final List<Integer> pages) {
        return diary(pages, 0, 0);
    }

    public static GuiVeilNote diary(final List<Integer> pages, final int tomes, final int volume) {
        // Starts on the first page's item, or on 0 when the list is empty.
        final GuiVeilNote diary = new GuiVeilNote(pages.isEmpty() ? 0 : NoteCatalog.itemForNumber(pages.get(0)));
        diary.pages = pages;
        // Keeps only the low three bits, so 9 becomes 1.
        diary.learnedTomes = tomes & 7;
        diary.initialVolume = volume;
        // A positive volume opens straight onto the magic tab; the first layout() then jumps to
        // that volume.
        diary.magic = volume > 0;
        return diary;
    }

    @Override
    public void b() {
        openedWorld = b.f;
        openedPlayer = b.h;
        openedAt = System.nanoTime();
        layout();
        if (!openSoundPlayed) {
            VeilNoteSounds.open(b);
            openSoundPlayed = true;
        }
    }

    private void layout() {
        // Note-mode bounds: with c = 427 and d = 240 this gives width 384, height 196, left 21 and
        // top max(6, 8) = 8.
        width = Math.min(384, c - 16);
        height = Math.min(240, d - 44);
        left = (c - width) / 2;
        top = Math.max(6, (d - height - 28) / 2);
        if (pages != null) {
            // Diary scale never exceeds 1: with c = 854 and d = 480 both ratios are near 2, so the
            // page is 448 by 280 at left 203 and top (480 - 280 - 13) / 2 = 93.
            final float scale = Math.min(1f, Math.min(c * 0.80f / 336f, (d - 4f) / 239.25f));
            width = Math.max(220, Math.round(448f * scale));
            height = Math.round(280f * scale);
            left = (c - width) / 2;
            top = (d - height - 13) / 2;
        }
        final float closeScale = 1f;
        // closeScale is 1, so this always yields max(40, 36) = 40.
        closeSize = Math.max(40, Math.round(36f * closeScale));
        // Clears e before adding this layout's controls, so repeated layout() calls replace the
        // controls instead of stacking them.
        e.clear();
        // With veil.mobile set the close hint sits inside the bottom edge; otherwise it sits 4
        // below the page.
        if (mobile()) e.add(new CloseHint((c - 140) / 2, top + height - 27));
        else e.add(new CloseHint((c - 126) / 2, top + height + 4));
        bodyTop = top + (pages == null ? 55 : 61);
        bodyBottom = top + height - (pages == null ? mobile() ? 34 : 25 : 42);
        if (pages != null) {
            // The counter sits at least 49 above the bottom: height 280 gives round(53.2) = 53, so
            // pageCountY = top + 227 and the body ends at top + 215.
            pageCountY = top + height - Math.max(49, Math.round(height * 0.19f));
            bodyBottom = pageCountY - 12;
            // Topic and part are read before guide.layout() re-paginates, so guide.index() can put
            // the reader back on the same topic and part afterwards.
            final int guideTopic = guide == null || guide.size() == 0 ? 0 : guide.topic(magicPage);
            final int guidePart = guide == null || guide.size() == 0 ? 0 : guide.part(magicPage);
            if (guide == null) guide = new VeilMagicGuide();
            guide.layout(g, left, top, width, height, bodyTop, bodyBottom, learnedTomes);
            magicPage = initialVolume > 0 ? guide.first(initialVolume) : guide.index(guideTopic, guidePart);
            initialVolume = 0;
            final int displayPage = magic ? magicPage : page, pageCount = magic ? guide.size() : pages.size();
            // Counter is one-based, so displayPage 2 of 5 reads "3 / 5".
            final String pageText = pageCount == 0 ? "0 / 0" : displayPage + 1 + " / " + pageCount;
            final int arrowY = pageCountY - 7, center = left + width / 2, halfText = g.a(pageText) / 2;
            // The 22-wide arrows flank the counter text with a 12 px gap on each side and are
            // enabled only when a neighbouring page exists.
            e.add(new PageButton(1, center - halfText - 34, arrowY, "<", displayPage > 0));
            e.add(new PageButton(2, center + halfText + 12, arrowY, ">", displayPage + 1 < pageCount));
            // Tab sizes scale from a 1484-wide reference: for width 448 the gap is max(6, 9) = 9
            // and the tabs end 376 right of left, each tab at least its label width plus 8.
            final int tabGap = Math.max(6, Math.round(width * 29f / 1484f));
            final int notesWidth = Math.max(g.a("Записки") + 8, Math.round(width * 183f / 1484f));
            final int magicWidth = Math.max(g.a("Магия") + 8, Math.round(width * 190f / 1484f));
            final int tabRight = left + Math.round(width * 1244f / 1484f), tabX = tabRight - magicWidth;
            tabBottom = top + Math.round(height / 10f);
            // Height 280 gives tabBottom = top + 28 and a tab height of max(24, 35) = 35.
            final int tabHeight = Math.max(24, Math.round(height * 35f / 280f));
            e.add(new ChapterButton(3, tabX - tabGap - notesWidth, tabBottom, notesWidth, tabHeight, "tab-notes.png"));
            e.add(new ChapterButton(4, tabX, tabBottom, magicWidth, tabHeight, "tab-magic.png"));
        } else tabBottom = 0;
        if (mobile()) {
            // Two square close buttons of closeSize, one in each top corner, 20 below the top
            // edge.
            e.add(new CloseButton(left + 8, top + 20, closeSize));
            e.add(new CloseButton(left + width - closeSize - 8, top + 20, closeSize));
        }
    }

    private static boolean mobile() {
        return Boolean.getBoolean("veil.mobile");
    }

    // Ignores taps that arrive right after the screen was opened on touch devices.
    private boolean touchLocked() {
        // Blocks actions for 400 ms (400,000,000 ns) after b() when veil.mobile is set.
        return mobile() && System.nanoTime() - openedAt < 400_000_000L;
    }

    private final class CloseButton extends ke {
        CloseButton(final int x, final int y, final int size) {
            // Uses id 5, which the click handler treats as close only when veil.mobile is set.
            super(5, x, y, size, size, "");
        }

        @Override
        public void a(final Minecraft mc, final int mouseX, final int mouseY) {
            final boolean over = mouseX >= a && mouseX < a + c && mouseY >= b && mouseY < b + d;
            final int left = a + 7, top = b + 7, right = a + c - 7, bottom = b + d - 7;
            final int stroke = over ? 0xff7d5c4a : 0xff5d4b3a;
            GuiVeilNote.this.a(left, top, right, bottom, 0x30251b14);
            GuiVeilNote.this.a(left + 1, top + 2, right - 1, bottom - 1, 0x403b2c20);
            // Draws two diagonals from 2 by 2 squares stepping by 1: a 40 px button gives an inner
            // span of 26, so 20 squares per diagonal.
            for (int i = 0; i < Math.min(right - left, bottom - top) - 6; i++) {
                GuiVeilNote.this.a(left + 2 + i, top + 2 + i, left + 4 + i, top + 4 + i, stroke);
                GuiVeilNote.this.a(right - 4 - i, top + 2 + i, right - 2 - i, top + 4 + i, stroke);
            }
        }
    }

    private final class CloseHint extends ke {
        CloseHint(final int x, final int y) {
            super(0, x, y, mobile() ? 140 : 126, 24, mobile() ? "Закрыть" : "Esc - закрыть");
        }

        @Override
        public void a(final Minecraft mc, final int mouseX, final int mouseY) {
            // Draws nothing while h is false.
            if (!h) return;
            final boolean over = mouseX >= a && mouseX < a + c && mouseY >= b && mouseY < b + d;
            GuiVeilNote.this.g.a(e, a + (c - GuiVeilNote.this.g.a(e)) / 2,
                    b + 8, over ? 0xe5dcc5 : 0xa3a69e);
        }
    }

    private final class PageButton extends ke {
        PageButton(final int id, final int x, final int y, final String label, final boolean enabled) {
            super(id, x, y, 22, 20, label);
            // The enabled flag lives in g, which both the drawing and the click handler check
            // before acting.
            this.g = enabled;
        }

        @Override
        public void a(final Minecraft mc, final int mouseX, final int mouseY) {
            final boolean hover = mouseX >= a && mouseX < a + c && mouseY >= b && mouseY < b + d;
            final int color = g ? hover ? 0xff756342 : 0xff584c38 : 0xff8e7d5e;
            // Six 2 px columns whose height grows by 2 each step; for id 1 they grow rightward,
            // forming a left chevron, and id 2 mirrors this.
            for (int i = 0; i < 6; i++) {
                final int x1 = a + 7 + (f == 1 ? i : 5 - i);
                GuiVeilNote.this.a(x1, b + 9 - i, x1 + 2, b + 11 + i, color);
            }
        }
    }

    private final class ChapterButton extends ke {
        private final String image;

        ChapterButton(final int id, final int x, final int bottom, final int width, final int height, final String image) {
            // The tab for the current mode (magic matches id 4) is 2 px taller and raised by 2,
            // while its bottom edge stays on bottom.
            super(id, x, bottom - (height + (magic == (id == 4) ? 2 : 0)), width, height +
                    (magic == (id == 4) ? 2 : 0), "");
            this.image = image;
            // The notes tab is always enabled; the magic tab only when VeilMagicGuide.available()
            // returns true.
            g = id != 4 || VeilMagicGuide.available();
        }

        @Override
        public void a(final Minecraft mc, final int mouseX, final int mouseY) {
            texture("/veil/notes/" + image, a, b, c, d, 0.578125f, 0.5f, GL11.GL_LINEAR);
            final sj font = GuiVeilNote.this.g;
            final String label = f == 3 ? "Записки" : "Магия";
            // Label row at 60% of the tab height, clamped to [14, d - 9]; a 35 px tab puts it 21
            // below the top.
            final int textY = b + Math.max(14, Math.min(d - 9, Math.round(d * 0.60f)));
            font.a(label, a + (c - font.a(label)) / 2, textY,
                    g ? 0x443a29 : 0x88785e);
        }
    }

    private void closeRead() {
        // Set before the report so h(), which runs afterwards, skips its false report.
        finished = true;
        VeilJournalClient.close(readToken, true);
        b.a((da) null);
    }

    /**
     * Moves by delta inside the active list without wrapping; an out-of-range move is ignored,
     * with no relayout and no sound.
     */
    private void turn(final int delta) {
        if (pages == null) return;
        if (magic) {
            if (magicPage + delta < 0 || magicPage + delta >= guide.size()) return;
            magicPage += delta;
        } else {
            if (page + delta < 0 || page + delta >= pages.size()) return;
            page += delta;
            data = NoteCatalog.itemForNumber(pages.get(page));
        }
        // Relayout rebuilds the arrows so their enabled state and the counter match the new page.
        layout();
        VeilNoteSounds.page(b);
    }

    private void texture(
            final String resource,
            final int x,
            final int y,
            final int width,
            final int height,
            final float u,
            final float v) {
        // Defaults to nearest filtering; only the chapter tabs ask for linear.
        texture(resource, x, y, width, height, u, v, GL11.GL_NEAREST);
    }

    private void texture(
            final String resource,
            final int x,
            final int y,
            final int width,
            final int height,
            final float u,
            final float v,
            final int filter) {
        // Saves the colour, blend and enable state changed below so callers see them restored
        // after the quad.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, b.p.b(resource));
        // Filters are set on every call because the same texture may be drawn with either filter.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        texturedQuad(x, y, width, height, u, v);
        GL11.glPopAttrib();
    }

    /**
     * u and v are the far texture coordinates; corners go top-left, bottom-left, bottom-right,
     * top-right, each paired with the matching texture corner.
     */
    static void texturedQuad(
            final int x,
            final int y,
            final int width,
            final int height,
            final float u,
            final float v) {
        // Resets the colour to opaque white so earlier colour calls do not tint the texture.
        GL11.glColor4f(1, 1, 1, 1);
        if (mobile()) {
            // When veil.mobile is set the same four vertices are sent through nw.a instead of
            // immediate-mode glBegin.
            final nw tessellator = nw.a;
            tessellator.b();
            tessellator.a(x, y, 0, 0, 0);
            tessellator.a(x, y + height, 0, 0, v);
            tessellator.a(x + width, y + height, 0, u, v);
            tessellator.a(x + width, y, 0, u, 0);
            tessellator.a();
            return;
        }
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0, 0);
        GL11.glVertex2i(x, y);
        GL11.glTexCoord2f(0, v);
        GL11.glVertex2i(x, y + height);
        GL11.glTexCoord2f(u, v);
        GL11.glVertex2i(x + width, y + height);
        GL11.glTexCoord2f(u, 0);
        GL11.glVertex2i(x + width, y);
        GL11.glEnd();
    }

    private void drawBase() {
        texture(
                pages == null ? "/veil/notes/paper.png" : "/veil/notes/diary.png",
                left,
                top,
                width,
                height,
                0.75f,
                15f / 16f);
    }

    @Override
    public boolean c() {
        return false;
    }

    @Override
    public void h() {
        // Any exit that did not pass through closeRead() reports an unfinished read;
        // VeilNotesClient.closed() runs either way.
        if (!finished) VeilJournalClient.close(readToken, false);
        VeilNotesClient.closed();
    }

    // Maps a logical coordinate to its on-screen position under the centred SCALE transform.
    private float presented(final float logical, final int size) {
        // With size 400, logical 100 maps to 200 + (100 - 200) * 0.75 = 125.
        return size * 0.5f + (logical - size * 0.5f) * SCALE;
    }

    // Inverse of presented: maps an on-screen coordinate back to logical space.
    private int logical(final int presented, final int size) {
        // With size 400, presented 125 maps back to 200 + (125 - 200) / 0.75 = 100; floor keeps
        // fractional results on the lower pixel.
        return (int) Math.floor(size * 0.5f + (presented - size * 0.5f) / SCALE);
    }

    @Override
    protected void a(final int mouseX, final int mouseY, final int button) {
        // Clicks are converted to logical space first, so the base hit tests match controls drawn
        // under the 0.75 scale.
        super.a(logical(mouseX, c), logical(mouseY, d), button);
    }

    @Override
    protected void b(final int mouseX, final int mouseY, final int button) {
        super.b(logical(mouseX, c), logical(mouseY, d), button);
    }

    @Override
    protected void a(final ke button) {
        if (touchLocked()) return;
        // The hint (id 0) closes everywhere; corner buttons (id 5) close only when veil.mobile is
        // set.
        if (button.f == 0 || mobile() && button.f == 5) {
            closeRead();
            return;
        }
        // Disabled tabs are ignored, and choosing the tab already shown returns without relayout
        // or sound.
        if ((button.f == 3 || button.f == 4) && button.g) {
            final boolean nextMagic = button.f == 4;
            if (magic != nextMagic) {
                magic = nextMagic;
                layout();
                VeilNoteSounds.page(b);
            }
            return;
        }
        // Only the arrows remain: id 1 steps back, any other enabled id steps forward.
        if (button.g) turn(button.f == 1 ? -1 : 1);
    }

    @Override
    protected void a(final char text, final int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            closeRead();
            return;
        }
        if (key == Keyboard.KEY_LEFT) turn(-1);
        // Left and right arrow keys page the same way the arrow buttons do, with the same bounds
        // check.
        if (key == Keyboard.KEY_RIGHT) turn(1);
    }

    @Override
    public void f() {
        // Drops the screen when the world or player differs from the one saved in b(), the player
        // is null, be is set or Y is at or below 0.
        if (b.f != openedWorld || b.h != openedPlayer || b.h == null
                || b.h.be || b.h.Y <= 0) b.a((da) null);
    }

    /**
     * Greedy word wrap: words join the current line while the measured width stays within
     * maxWidth, and a word wider than maxWidth still gets a line of its own.
     */
    private List<String> wrap(final String text, final int maxWidth) {
        final List<String> result = new ArrayList<>();
        String line = "";
        for (final String word : text.split(" ")) {
            final String next = line.isEmpty() ? word : line + " " + word;
            if (line.isEmpty() || g.a(next) <= maxWidth) line = next;
            else {
                result.add(line);
                line = word;
            }
        }
        // An empty text splits into one empty word, so the result is an empty list.
        if (!line.isEmpty()) result.add(line);
        return result;
    }

    private void label(final String text, final int x, final int y) {
        g.a(text, x, y, 0x443a29);
    }

    private void item(final int id, final int x, final int y) {
        item(id, 0, x, y);
    }

    private void item(final int id, final int meta, final int x, final int y) {
        VeilDiaryItems.draw(b, g, items, id, meta, x, y, 16);
    }

    @Override
    public void a(final int mouseX, final int mouseY, final float partialTicks) {
        final boolean mobile = mobile();
        // Depth state is read only when veil.mobile is set, because only then is it changed and
        // restored.
        final boolean depthTest = mobile && GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        if (mobile) {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            a(0, 0, c, d, 0xb8101511, 0xb8101511);
        } else a(0, 0, c, d, 0xb8101511);
        // Scales by 0.75 about the screen centre, matching presented(); drawContents() receives
        // mouse coordinates already mapped back to logical space.
        GL11.glPushMatrix();
        GL11.glTranslatef(c * 0.5f, d * 0.5f, 0f);
        GL11.glScalef(SCALE, SCALE, 1f);
        GL11.glTranslatef(-c * 0.5f, -d * 0.5f, 0f);
        try {
            drawContents(logical(mouseX, c), logical(mouseY, d), partialTicks);
        } finally {
            GL11.glPopMatrix();
            if (mobile) {
                if (depthTest) GL11.glEnable(GL11.GL_DEPTH_TEST);
                else GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
        }
    }

    private void drawControls(final int mouseX, final int mouseY, final float partialTicks) {
        if (mobile()) GL11.glDisable(GL11.GL_DEPTH_TEST);
        super.a(mouseX, mouseY, partialTicks);
    }

    private void rule(final int x, final int y, final int width) {
        // Two-tone rule: a full-width dark line with a lighter line below, inset 2 on the left and
        // 3 on the right.
        a(x, y, x + width, y + 1, 0xff713a31);
        a(x + 2, y + 1, x + width - 3, y + 2, 0xffa16b58);
    }

    private void art(final int kind, final int x, final int y) {
        if (kind == 1) texture("/veil/notes/note1-art.png", x, y, 112, 64, 0.875f, 1f);
    }

    /**
     * Fits the art into the right half of the page, keeping its 144-wide source ratio, and centres
     * it in that area.
     */
    private void drawStoryArt(final int kind) {
        final int booksLeft = left + width / 2 + 14;
        final int booksRight = left + width - 26;
        final int areaTop = top + 26;
        final int areaBottom = pages == null ? mobile() ? top + height - 34 : top + height - 25
                : pageCountY - 12;
        final int areaWidth = Math.max(1, booksRight - booksLeft);
        final int areaHeight = Math.max(1, areaBottom - areaTop);
        final int sourceWidth = 144;
        final int sourceHeight = kind == 7 ? 100 : 150;
        // For an area of 180 by 200 with a 150-high source, 200 * 144 / 150 = 192 is capped to
        // 180, giving a height of 187 and a top offset of 6.
        storyArtWidth = Math.max(1, Math.min(areaWidth, areaHeight * sourceWidth / sourceHeight));
        storyArtHeight = Math.max(1, storyArtWidth * sourceHeight / sourceWidth);
        storyArtX = booksLeft + (areaWidth - storyArtWidth) / 2;
        storyArtY = areaTop + (areaHeight - storyArtHeight) / 2;
        // Overwrites the sideContentX set inside drawContents(), because the art is drawn after
        // that pass.
        sideContentX = storyArtX;
        texture(
                kind == 7 ? "/veil/notes/intro-art.png" : kind == 8 ? "/veil/notes/arrival-art.png"
                        : "/veil/notes/note" + kind + "-art.png", storyArtX, storyArtY, storyArtWidth,
                storyArtHeight, 9f / 16f, sourceHeight / 256f);
    }

    private void recipes(final int kind, final int x, int y) {
        // Kind 2 draws two recipes, lantern then fuel; kind 1 draws a single recipe.
        for (int recipe = 0; recipe < (kind == 2 ? 2 : 1); recipe++) {
            final boolean fuel = recipe == 1;
            label(kind == 1 ? "Удочка" : fuel ? "Топливо" : "Фонарь", x, y);
            rule(x, y + 10, kind == 1 ? 37 : 42);
            // Kind 1 uses 20 px slots for a 60 px grid, others 18 px for 54.
            final int gx = x, gy = y + (kind == 1 ? 18 : 14), slot = kind == 1 ? 20 : 18, grid = slot * 3;
            // Four vertical and four horizontal lines, each split 31 px from the grid origin, with
            // the rest shifted 1 px on odd lines.
            for (int i = 0; i <= 3; i++) {
                final int jx = i % 2, jy = i % 2;
                a(gx + i * slot, gy, gx + i * slot + 1, gy + 31, 0xff7b6349);
                a(gx + i * slot + jx, gy + 31, gx + i * slot + jx + 1, gy + grid + 1, 0xff7b6349);
                a(gx, gy + i * slot, gx + 31, gy + i * slot + 1, 0xff7b6349);
                a(gx + 31, gy + i * slot + jy, gx + grid + 1, gy + i * slot + jy + 1, 0xff7b6349);
            }
            for (int i = 0; i < 9; i++) {
                // Kind 1 takes ingredients from RodRecipe; the fuel recipe puts 289 in the centre
                // and 351 with meta 15 around it; the lantern reads LANTERN_RECIPE.
                final int id = kind == 1 ? RodRecipe.ingredient(i) : fuel ? i == 4 ? 289 : 351 : LANTERN_RECIPE[i];
                final int inset = kind == 1 ? 3 : 1;
                if (id != 0) item(id, fuel && i != 4 ? 15 : 0, gx + i % 3 * slot + inset,
                        gy + i / 3 * slot + inset);
            }
            // Arrow starts 68 right of the grid at its vertical middle, and the result item is
            // drawn 23 further right.
            final int ax = gx + 68, cy = gy + grid / 2;
            a(ax, cy - 1, ax + 12, cy + 1, 0xff7b6349);
            for (int i = 0; i < 5; i++) a(ax + 8 + i, cy - 5 + i, ax + 9 + i, cy + 5 - i, 0xff7b6349);
            item(kind == 1 ? 346 : fuel ? 510 : 509, gx + 91, cy - 8);
            // The next recipe starts below this grid, 10 px lower for kind 1 and 6 px for others.
            y = gy + grid + (kind == 1 ? 10 : 6);
        }
    }

    private void drawContents(final int mouseX, final int mouseY, final float partialTicks) {
        drawBase();
        // Wide pages (350 and up) get a 48 px margin, narrower ones 37.
        final int pad = width >= 350 ? 48 : 37;
        // The magic tab hands the body to the guide and returns early, skipping the note text,
        // scissor and art.
        if (pages != null && magic) {
            label("Дневник Тумана", left + pad, top + 20);
            g.a("Магия", left + width / 2 + 12, Math.max(top + 20, tabBottom + 2), 0x355970);
            guide.draw(b, magicPage);
            final String pageText = guide.size() == 0 ? "0 / 0" : magicPage + 1 + " / " + guide.size();
            label(pageText, (c - g.a(pageText)) / 2, pageCountY);
            drawControls(mouseX, mouseY, partialTicks);
            return;
        }
        final int leftPad = pages == null ? 28 : pad;
        final int innerX = pages == null ? left + 28 : left + leftPad;
        if (pages == null) {
            label(NoteCatalog.title(data), innerX, top + 27);
            rule(innerX, top + 39, 62);
        } else {
            label("Дневник Тумана", innerX, top + 20);
            if (!pages.isEmpty()) {
                label(NoteCatalog.title(data), innerX, top + 41);
                rule(innerX, top + 52, 62);
            }
            final String pageText = pages.isEmpty() ? "" : page + 1 + " / " + pages.size();
            label(pageText, (c - g.a(pageText)) / 2, pageCountY);
        }
        final int columnLeft = pages == null ? 28 : leftPad, x = left + columnLeft;
        int y = bodyTop;
        // Kinds 1 and 2 add art and recipes beside the text; kinds 3 through 8 put the text in the
        // left half beside story art.
        final int kind = NoteCatalog.illustration(data);
        final boolean storyScroll = kind >= 3 && kind <= 8;
        // The scissor test may already be on, so its box is saved for restoration in the finally
        // block.
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (scissor) {
            savedScissor.clear();
            GL11.glGetInteger(GL11.GL_SCISSOR_BOX, savedScissor);
        }
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        try {
            // Clip the text body in window pixels, accounting for the scaled presentation.
            final int scissorLeft = (int) Math.floor((double) presented(x, c) * b.d / c);
            final int scissorBottom = (int) Math.floor((double) (d - presented(bodyBottom, d))
                    * b.e / d);
            final int scissorRight = (int) Math.ceil((double) presented(left + width - columnLeft + 3, c)
                    * b.d / c);
            final int scissorTop = (int) Math.ceil((double) (d - presented(top + 15, d))
                    * b.e / d);
            GL11.glScissor(scissorLeft, scissorBottom, scissorRight - scissorLeft, scissorTop - scissorBottom);
            final boolean illustrated = kind == 1 || kind == 2;
            final boolean empty = pages != null && pages.isEmpty();
            // Diary example, width 448 and pad 48: maxWidth 352, halfText 165, and illustrated
            // text takes min(165, max(72, 229)) = 165.
            final int maxWidth = width - leftPad - (pages == null ? 27 : columnLeft), gap = 16, artWidth = 107;
            final int halfText = Math.max(72, width / 2 - leftPad - 11);
            final int textWidth = empty || storyScroll ? halfText : illustrated ? Math.min(halfText, Math.max(72,
                    maxWidth - gap - artWidth)) : maxWidth;
            textColumnWidth = textWidth;
            final String[] lines = empty ? new String[]{"Здесь будут храниться найденные записки"}
                    : NoteCatalog.lines(data);
            final List<List<String>> wrapped = new ArrayList<>();
            // Kind 2 and kinds 7 and up use tighter 10 px lines and 2 px paragraph gaps.
            final int lineHeight = kind == 2 || kind >= 7 ? 10 : 11;
            final int paragraphGap = kind == 2 || kind >= 7 ? 2 : 4;
            // Illustrated notes count the art column in the width check; others start at 1 and
            // grow with the widest wrapped row.
            int total = 0, measuredWidth = illustrated ? textWidth + gap + artWidth : 1;
            for (final String line : lines) {
                final List<String> wrappedLine = wrap(line, empty || illustrated || storyScroll ? textWidth
                        : Math.max(60, maxWidth));
                wrapped.add(wrappedLine);
                total += wrappedLine.size() * lineHeight + paragraphGap;
                for (final String row : wrappedLine) measuredWidth = Math.max(measuredWidth, g.a(row));
            }
            final int contentBase = total;
            // Reserves height for non-text content: kind 1 adds 64 with a floor of 79, kind 2
            // needs at least 143, and the empty diary note at least 78.
            if (kind == 1) total = Math.max(total, Math.max(79, total + 64));
            else if (kind == 2) total = Math.max(143, total);
            else if (empty) total = Math.max(total, 78);
            // Shrinks to fit both height and width, never enlarges: a 154 px body, total 200 and
            // width ratio 1.17 give fit 0.77.
            final float fit = Math.min(1f, Math.min((float) Math.max(1, bodyBottom - bodyTop) / total,
                    (float) Math.max(1, maxWidth) / measuredWidth));
            contentScale = fit;
            // The small subtraction keeps float error from rounding an exact product up, so 100 *
            // 0.5 stays 50.
            contentHeight = (int) Math.ceil((double) total * fit - 0.0001);
            GL11.glPushMatrix();
            // Scales about the body's top-left corner (x, bodyTop), so that corner stays put while
            // content shrinks.
            GL11.glTranslatef(x, bodyTop, 0f);
            GL11.glScalef(fit, fit, 1f);
            GL11.glTranslatef(-x, -bodyTop, 0f);
            try {
                // Divides by fit so the scaled position lands at left + width / 2 + 12 on screen:
                // with x 251, left 203, width 448 and fit 0.8, 188 / 0.8 = 235 and 251 + 235 * 0.8
                // = 439.
                final int sideX = x + (int) Math.ceil((left + width / 2 + 12 - x) / fit);
                sideContentX = sideX;
                // Story text is centred in the left half; textContentX is in screen units and
                // textX converts it back into the scaled space.
                textContentX = !storyScroll ? x : x + Math.max(0, (halfText - (int) Math.ceil(textWidth * fit)) / 2);
                final int textX = storyScroll ? x + Math.round((textContentX - x) / fit) : x;
                for (final List<String> paragraph : wrapped) {
                    for (final String line : paragraph) {
                        label(line, textX, y);
                        y += lineHeight;
                    }
                    y += paragraphGap;
                }
                if (kind == 1) {
                    art(kind, x, bodyTop + contentBase);
                    // Recipes are centred vertically in the reserved height, which starts at 79
                    // for a single recipe.
                    recipes(kind, sideX, bodyTop + (total - 79) / 2);
                } else if (kind == 2) {
                    final int artTop = bodyTop + contentBase - 13;
                    // Kind 2 art is drawn only on pages at least 370 wide and only if its scaled
                    // bottom stays above top + height - 32.
                    if (width >= 370 && bodyTop + fit * (artTop + 64 - bodyTop) <= top + height - 32) {
                        final int artBottom = (int) Math.floor((double) (d - presented(top + height - 32, d))
                                * b.e / d);
                        final int artRight = (int) Math.ceil((double) presented(left + width / 2 - 20, c)
                                * b.d / c);
                        try {
                            // A narrower scissor keeps the art in the left half, 20 px short of
                            // the middle; the finally block restores the body scissor.
                            GL11.glScissor(scissorLeft, artBottom, artRight - scissorLeft, scissorTop - artBottom);
                            texture("/veil/notes/note2-art.png", x, artTop, 152, 64, 0.59375f, 1f);
                        } finally {
                            GL11.glScissor(scissorLeft, scissorBottom, scissorRight - scissorLeft,
                                    scissorTop - scissorBottom);
                        }
                    }
                    recipeContentY = bodyTop - 8;
                    recipes(kind, sideX, recipeContentY);
                }
            } finally {
                GL11.glPopMatrix();
            }
        } finally {
            // Restores the saved box when scissoring was on before, otherwise turns it off again.
            if (scissor) GL11.glScissor(savedScissor.get(0), savedScissor.get(1), savedScissor.get(2), savedScissor.get(3));
            else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
        // Story art is drawn after the scissor is gone and outside the fit scale, so it keeps its
        // own size and is not clipped.
        if (storyScroll) drawStoryArt(kind);
        drawControls(mouseX, mouseY, partialTicks);
    }
}
