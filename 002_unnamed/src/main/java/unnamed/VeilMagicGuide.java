/*
 * Reads topic text and recipe ingredient lists from two UTF-8 property resources and turns them
 * into a paged two-column guide. layout() must run first. It stores the font, derives the text
 * column and side-art geometry from the screen rectangle, and splits each enabled topic into
 * leaves whose body lines fit below its title. draw() then renders one leaf: text on the left and,
 * chosen by the topic's kind key, a recipe grid, upgrade diagram, ritual pattern or texture on the
 * right above a caption. The public accessors map leaf indexes to topic, part and volume numbers,
 * and the label and item helpers throw instead of drawing outside their region.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

import veil.ritual.RitualPattern;

public final class VeilMagicGuide extends ub {
    /**
     * COPY keys have the form "<topic>.<field>", plus a top-level "count". FACTS values are
     * "id:meta" pairs keyed "<group>.<cell>".
     */
    private static final Properties COPY = load("pages.properties");
    private static final Properties FACTS = load("facts.properties");
    /**
     * INK is passed to font.b without an alpha byte, while RULE carries an opaque alpha byte and
     * is passed to a().
     */
    private static final int INK = 0x443a29, RULE = 0xff8e6e41;

    private final bb items = new bb();
    private final List<Leaf> leaves = new ArrayList<Leaf>();
    /**
     * layout() sets all of these except itemBottom, which draw() resets for each leaf before any
     * item is placed.
     */
    private int textX, textTop, textBottom, column, sideX, sideTop, sideWidth, sideBottom, itemBottom;
    private sj font;

    /**
     * One page of the guide. Every part of a topic shares the same wrapped title list, and part
     * counts from 0 within the topic.
     */
    private static final class Leaf {
        final int topic, part, volume;
        final List<String> title, lines;

        Leaf(int topic, int part, int volume, List<String> title, List<String> lines) {
            this.topic = topic;
            this.part = part;
            this.volume = volume;
            this.title = title;
            this.lines = lines;
        }
    }

    /**
     * A missing resource becomes FileNotFoundException and, like any read error, is rethrown
     * unchecked, so the failure surfaces while the class initialises rather than as empty pages.
     * The reader forces UTF-8 because Properties.load(InputStream) would assume ISO-8859-1.
     */
    private static Properties load(String name) {
        Properties result = new Properties();
        try (InputStream input = VeilMagicGuide.class.getResourceAsStream("/veil/notes/magic/" + name)) {
            if (input == null) throw new FileNotFoundException(name);
            result.load(new InputStreamReader(input, "UTF-8"));
        } catch (IOException error) {
            throw new IllegalStateException("Diary guide resource: " + name, error);
        }
        return result;
    }

    /**
     * Missing keys give "", which wrap() turns into one blank line.
     */
    private String copy(int topic, String field) {
        return COPY.getProperty(topic + "." + field, "");
    }

    /**
     * Greedy fill that compares font.a of each candidate line with width, so it needs layout() to
     * have set font. The -1 split limit keeps trailing empty paragraphs, and each empty paragraph
     * yields a blank line, so the result always has at least one entry.
     */
    private List<String> wrap(String text, int width) {
        List<String> result = new ArrayList<String>();
        for (String paragraph : text.split("\n", -1)) {
            if (paragraph.isEmpty()) {
                result.add("");
                continue;
            }
            String line = "";
            for (String word : paragraph.split(" ")) {
                // Words wider than the column are broken into pieces that fit.
                while (font.a(word) > width) {
                    if (!line.isEmpty()) {
                        result.add(line);
                        line = "";
                    }
                    // Starting at one character means each piece consumes at least one character,
                    // so the loop ends even when a single character already exceeds width.
                    int fit = 1;
                    while (fit < word.length() && font.a(word.substring(0, fit + 1)) <= width) fit++;
                    result.add(word.substring(0, fit));
                    word = word.substring(fit);
                }
                String candidate = line.isEmpty() ? word : line + " " + word;
                // After the splitting loop the word fits on its own, so this branch only fires
                // when line already holds text; that line is emitted and the word starts the next
                // one.
                if (font.a(candidate) > width) {
                    result.add(line);
                    line = word;
                } else {
                    line = candidate;
                }
            }
            if (!line.isEmpty()) result.add(line);
        }
        return result;
    }

    /**
     * Computes geometry and rebuilds leaves. Example with x = 0 and width = 400: textX = 48,
     * column = 200 - 48 - 11 = 141, sideX = 212 and sideWidth = 400 - 27 - 212 = 161.
     */
    public void layout(sj renderer, int x, int y, int width, int height, int marginY, int footerY, int volumeMask) {
        font = renderer;
        textX = x + (width >= 350 ? 48 : 37);
        textTop = y + 44;
        textBottom = footerY;
        column = width / 2 - (textX - x) - 11;
        sideX = x + width / 2 + 12;
        sideWidth = x + width - 27 - sideX;
        sideTop = y + 42;
        sideBottom = footerY - 2;
        leaves.clear();
        int topics = Integer.parseInt(COPY.getProperty("count"));
        // Volume is the outer loop, so leaves are ordered by volume first and by topic number
        // within it.
        for (int volume = 1; volume <= 3; volume++) {
            for (int topic = 1; topic <= topics; topic++) {
                if ((volumeMask & 1 << volume - 1) == 0 || Integer.parseInt(copy(topic, "volume")) != volume) continue;
                List<String> title = wrap(copy(topic, "title"), column);
                List<String> body = wrap(copy(topic, "body"), column);
                // Room left below the title lines (10 px each) and the 8 px rule gap; body lines
                // take 9 px. Example: 156 px of text height and a one-line title give avail = 138,
                // so 15 lines per leaf. The max(1, ...) keeps the split loop advancing when the
                // title fills the page.
                int avail = textBottom - (textTop + title.size() * 10 + 8);
                int lines = Math.max(1, avail / 9), part = 0;
                for (int i = 0; i < body.size(); part++) {
                    int end = Math.min(body.size(), i + lines);
                    leaves.add(new Leaf(topic, part, volume, title, new ArrayList<String>(body.subList(i, end))));
                    i = end;
                }
                // Split recipe pages need a second leaf for the main altar.
                if (copy(topic, "kind").equals("recipes") && splitRecipes(topic)) {
                    int page = 0;
                    // Counts this topic's leaves so far. An extra empty part-1 leaf is added only
                    // when the body fit on one leaf; otherwise the existing part-1 text leaf also
                    // carries the second recipe.
                    for (Leaf leaf : leaves) if (leaf.topic == topic) page++;
                    if (page == 1) leaves.add(new Leaf(topic, 1, volume, title, Collections.<String>emptyList()));
                }
            }
        }
    }

    public int size() { return leaves.size(); }
    public int topic(int leaf) { return leaves.get(leaf).topic; }
    public int part(int leaf) { return leaves.get(leaf).part; }
    public int volume(int leaf) { return leaves.get(leaf).volume; }

    /**
     * Falls back to leaf 0 when no leaf has that volume.
     */
    public int first(int volume) {
        for (int i = 0; i < leaves.size(); i++) if (leaves.get(i).volume == volume) return i;
        return 0;
    }

    /**
     * Returns the topic's first leaf whose part is at least the requested one, otherwise the
     * topic's last leaf, otherwise 0. Example: parts 0 and 1 at leaves 4 and 5, with part 3
     * requested, give 5.
     */
    public int index(int topic, int part) {
        int result = 0;
        for (int i = 0; i < leaves.size(); i++) {
            if (leaves.get(i).topic != topic) continue;
            result = i;
            if (leaves.get(i).part >= part) break;
        }
        return result;
    }

    /**
     * True only when entries 99, 100 and 101 of uu.m are all non-null; these are the ids drawn
     * below as recipe results and upgrade cards.
     */
    public static boolean available() {
        return uu.m[100] != null && uu.m[99] != null && uu.m[101] != null;
    }

    private void label(String text, int x, int y, int color) {
        // The right bound depends on which column x lies in; the bottom bound is textBottom for
        // both columns.
        int right = x < sideX ? textX + column : sideX + sideWidth;
        if (x < textX || x + font.a(text) > right || y + 8 > textBottom) {
            throw new IllegalStateException("Diary label leaves paper: " + text);
        }
        font.b(text, x, y, color);
    }

    private void centered(String text, int x, int y) { label(text, x - font.a(text) / 2, y, INK); }

    private void rule(int x, int y, int width) { a(x, y, x + width, y + 1, RULE); }

    private void texture(Minecraft client, String art, int x, int y, int width, int height) {
        // The pushed attribute groups are popped in finally, so the disabled lighting and depth
        // test and the blend mode do not carry over to later drawing, even if binding throws.
        // Texture coordinates 0..1 stretch the whole image over the quad.
        GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, client.p.b("/veil/notes/magic/" + art));
            GL11.glColor4f(1F, 1F, 1F, 1F);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0F, 0F); GL11.glVertex2i(x, y);
            GL11.glTexCoord2f(0F, 1F); GL11.glVertex2i(x, y + height);
            GL11.glTexCoord2f(1F, 1F); GL11.glVertex2i(x + width, y + height);
            GL11.glTexCoord2f(1F, 0F); GL11.glVertex2i(x + width, y);
            GL11.glEnd();
        } finally {
            GL11.glPopAttrib();
        }
    }

    private void item(Minecraft client, int id, int meta, int x, int y, int size) {
        // Keeps the item inside the side column and above itemBottom, which draw() sets to 6 px
        // above the caption.
        if (size <= 0 || x < sideX || x + size > sideX + sideWidth || y + size > itemBottom) {
            throw new IllegalStateException("Diary item leaves artwork: " + id + ':' + meta);
        }
        VeilDiaryItems.draw(client, font, items, id, meta, x, y, size);
    }

    private void arrow(int x, int y) {
        rule(x, y, 14);
        // Five one-pixel-wide spans, of heights 9, 7, 5, 3 and 1, cover the last five pixels of
        // the 14 px shaft.
        for (int i = 0; i < 5; i++) {
            a(x + 10 + i, y - 4 + i, x + 11 + i, y + 5 - i, RULE);
        }
    }

    private void recipe(Minecraft minecraft, String group, String title, int top, int cell, int result) {
        label(title, sideX, top, INK);
        rule(sideX, top + 10, font.a(title));
        // Four lines each way bound the 3 by 3 grid. Items sit 1 px inside each cell at size cell
        // - 2, in row-major order from FACTS keys group.0 to group.8.
        int gridY = top + 15, size = cell * 3;
        for (int i = 0; i <= 3; i++) {
            a(sideX + i * cell, gridY, sideX + i * cell + 1, gridY + size + 1, RULE);
            a(sideX, gridY + i * cell, sideX + size + 1, gridY + i * cell + 1, RULE);
        }
        for (int i = 0; i < 9; i++) {
            String[] facts = FACTS.getProperty(group + '.' + i).split(":");
            item(minecraft, Integer.parseInt(facts[0]), Integer.parseInt(facts[1]),
                    sideX + i % 3 * cell + 1, gridY + i / 3 * cell + 1, cell - 2);
        }
        // Example: sideWidth = 161 and cell = 20 give size = 60 and resultSize = min(36, 71) = 36,
        // placed from sideX + 90 to sideX + 126.
        int resultSize = Math.min(36, sideWidth - size - 30);
        arrow(sideX + size + 8, gridY + size / 2);
        item(minecraft, result, 0, sideX + size + 30, gridY + (size - resultSize) / 2, resultSize);
    }

    private boolean splitRecipes(int topic) {
        // Uses the same caption wrap and 6 px gap as draw(), so the leaves built by layout() match
        // what draw() renders. With under 105 px of art height, the two grids go on separate
        // leaves.
        return sideBottom - wrap(copy(topic, "caption"), sideWidth).size() * 9 - 6 - sideTop < 105;
    }

    private void recipes(Minecraft minecraft, int artBottom, Leaf leaf) {
        if (splitRecipes(leaf.topic)) {
            // One grid per leaf: cell is clamped to 11..20, taken from the width left for the
            // arrow and result and from a third of the art height minus the title rows. Example:
            // sideWidth 161 and 100 px of art give min(37, 28), clamped to 20.
            int cell = Math.max(11, Math.min(20, Math.min((sideWidth - 49) / 3, (artBottom - sideTop - 16) / 3)));
            // Part 0 shows the first recipe with result 99; every later part shows the second
            // recipe with result 100.
            recipe(minecraft, leaf.part == 0 ? "minor" : "main",
                    leaf.part == 0 ? "Малый пьедестал" : "Главный алтарь", sideTop, cell, leaf.part == 0 ? 99 : 100);
            return;
        }
        // Both grids are stacked: the height is split over six rows, and the second grid starts
        // three cells plus 24 px lower. Example: 150 px of art gives (150 - 40) / 6 = 18.
        int cell = Math.max(11, Math.min(20, Math.min((sideWidth - 49) / 3, (artBottom - sideTop - 40) / 6)));
        recipe(minecraft, "minor", "Малый пьедестал", sideTop, cell, 99);
        recipe(minecraft, "main", "Главный алтарь", sideTop + cell * 3 + 24, cell, 100);
    }

    private void upgrade(Minecraft minecraft, int level, int bottom) {
        // Cards are at most 48 px and at most a third of the column. For level 2 the cards are id
        // 99 and id 101 meta 0; otherwise they are 101 meta 0 and 101 meta 1.
        int card = Math.min(48, sideWidth / 3), centerX = sideX + sideWidth / 2, top = sideTop + 17;
        item(minecraft, level == 2 ? 99 : 101, 0, sideX + 3, top, card);
        item(minecraft, 101, level == 2 ? 0 : 1, sideX + sideWidth - card - 3, top, card);
        arrow(centerX - 8, top + card / 2);
        centered(level == 2 ? "I" : "II", sideX + 3 + card / 2, top + card + 6);
        centered(level == 2 ? "II" : "III", sideX + sideWidth - 3 - card / 2, top + card + 6);
        // Clamping to bottom - 27 keeps the 22 px component row above itemBottom when the cards
        // would push it lower.
        int componentY = Math.min(bottom - 27, top + card + 27), stack = 22;
        if (level == 2) {
            item(minecraft, 266, 0, centerX - 28, componentY, stack);
            label("x 4", centerX + 1, componentY + 7, INK);
        } else {
            item(minecraft, 264, 0, sideX + 2, componentY, stack);
            label("x 4", sideX + 29, componentY + 7, INK);
            item(minecraft, 49, 0, centerX + 13, componentY, stack);
            label("x 4", centerX + 40, componentY + 7, INK);
        }
    }

    private void pattern(int level, int artBottom) {
        int radius = RitualPattern.radius(level), side = radius * 2 + 1;
        // The cell size fits side cells into the smaller of column width and art height minus the
        // heading, but never drops below 2 px. That floor lets a large radius overrun and trip the
        // check below. Example: radius 3 gives side 7; with 110 px available, cell = 15 and size =
        // 105.
        int cell = Math.max(2, Math.min(sideWidth, artBottom - sideTop - 10) / side);
        int size = side * cell, left = sideX + (sideWidth - size) / 2, top = sideTop + 10;
        centered("Вид сверху", sideX + sideWidth / 2, sideTop);
        if (top + size > artBottom) throw new IllegalStateException("Diary pattern leaves artwork: " + level);
        for (int i = 0; i <= side; i++) {
            a(left + i * cell, top, left + i * cell + 1, top + size + 1, 0x55997d4e);
            a(left, top + i * cell, left + size + 1, top + i * cell + 1, 0x55997d4e);
        }
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                char marker = RitualPattern.at(level, x, z);
                if (marker == '.') continue;
                // Markers other than C, A, 3 and 2, including 'L', get the last colour. 'L' cells
                // are also inset by a quarter cell once cells reach 4 px.
                int color = marker == 'C' ? 0xff4e301c : marker == 'A' ? 0xff795f3f
                        : marker == '3' ? 0xffa56c29 : marker == '2' ? 0xff355654 : 0xff325670;
                int sx = left + (x + radius) * cell, sy = top + (z + radius) * cell;
                int inset = marker == 'L' && cell >= 4 ? Math.max(1, cell / 4) : 0;
                a(sx + inset, sy + inset, sx + cell - inset, sy + cell - inset, color);
            }
        }
    }

    /**
     * With no leaves, a fixed notice is drawn instead. Otherwise the volume numeral sits 12 px
     * above the text, followed by the title lines, a rule sized to the first title line, and the
     * body lines.
     */
    public void draw(Minecraft minecraft, int leafIndex) {
        if (leaves.isEmpty()) {
            int y0 = textTop;
            for (String line : wrap("Ни один том пока не изучен.", column)) {
                label(line, textX, y0, INK); y0 += 9;
            }
            return;
        }
        Leaf leaf = leaves.get(leafIndex);
        int y = textTop;
        label("Том " + (leaf.volume == 1 ? "I" : leaf.volume == 2 ? "II" : "III"), textX, textTop - 12, 0x6b5944);
        for (String line : leaf.title) {
            label(line, textX, y, INK); y += 10;
        }
        // wrap() never returns an empty list, so the first title line always exists.
        rule(textX, y, Math.min(column, font.a(leaf.title.get(0)) + 3));
        y += 8;
        for (String line : leaf.lines) {
            label(line, textX, y, INK); y += 9;
        }
        // The footer appears only on part 0, and only if it fits with its 10 px gap; otherwise it
        // is dropped rather than moved to another leaf.
        if (leaf.part == 0) {
            List<String> note = wrap(copy(leaf.topic, "footer"), column);
            if (y + 10 + note.size() * 9 <= textBottom) {
                y += 10;
                for (String line : note) {
                    label(line, textX, y, 0x83613e); y += 9;
                }
            }
        }
        List<String> caption = wrap(copy(leaf.topic, "caption"), sideWidth);
        // Captions are anchored to sideBottom, and the art area ends 6 px above them.
        int captionY = sideBottom - caption.size() * 9, artBottom = captionY - 6;
        itemBottom = artBottom;
        String kind = copy(leaf.topic, "kind");
        if (kind.equals("recipes")) {
            recipes(minecraft, artBottom, leaf);
        } else if (kind.equals("upgrade")) {
            upgrade(minecraft, Integer.parseInt(copy(leaf.topic, "level")), artBottom);
        } else if (kind.equals("pattern")) {
            pattern(Integer.parseInt(copy(leaf.topic, "level")), artBottom);
        } else {
            // Other kinds draw the "art" texture as the largest square that fits, centred in the
            // art area.
            int size = Math.min(sideWidth, artBottom - sideTop);
            texture(minecraft, copy(leaf.topic, "art"), sideX + (sideWidth - size) / 2,
                    sideTop + (artBottom - sideTop - size) / 2, size, size);
        }
        for (String line : caption) {
            centered(line, sideX + sideWidth / 2, captionY); captionY += 9;
        }
    }
}
