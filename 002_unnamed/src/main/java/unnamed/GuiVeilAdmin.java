/*
 * Builds a tabbed admin screen in which each button id either switches tabs or sends a text
 * request through VeilAdminClient. layout() rebuilds the button list e for the current page, so it
 * runs again whenever page or mobCount changes. The draw method a(int,int,float) runs each frame
 * and recomputes each button's g and e from VeilAdminClient state. The button, mouse and key
 * handlers share selected, focus and the four text fields, so a name picked on the players tab
 * also becomes the target for teleport, give and invsee requests. While
 * VeilAdminClient.confirmation is non-empty, an overlay takes over mouse and keyboard until Enter
 * sends it or Escape clears it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/** Admin screen with tabs for modes, players, items, inventory snapshots, mobs and world time. */
public final class GuiVeilAdmin extends da {
    /**
     * page picks the tab: 0 players, 1 items, 2 inventory, 3 mobs, 4 modes (the starting tab), 5
     * world. offset is the first visible player row, focus is the active text field (0 none, 1
     * reason, 2 nick, 3 item, 4 count), and mobCount cycles through 1, 3 and 5.
     */
    private int page = 4, offset, catalogPage, focus, mobCount = 1;
    /**
     * Parallel to MOB_NAMES: entry i is sent in a spawnmob request and belongs to button id 60 +
     * i, so both arrays must keep the same order and length.
     */
    private static final String[] MOB_TYPES = {
            "Zombie","Skeleton","Spider","Creeper","Slime","PigZombie","Cow","Pig","Sheep","Chicken","Wolf","Squid","Ghast",
            "Giant","VeilMushroomMan","VeilSquidMan","VeilHound","VeilCultist","VeilBedrockZombie"
    };
    private static final String[] MOB_NAMES = {
            "Зомби","Скелет","Паук","Крипер","Слизень","Зомби-свин","Корова","Свинья","Овца","Курица","Волк","Спрут","Гаст",
            "Гигант","Грибной человек","Спрут-человек","Гончая","Культист","Бедрок-зомби"
    };
    /**
     * item and count start as "1" and "64" and are edited as raw strings; they are sent unchecked
     * in the give request.
     */
    private String selected = "", reason = "", item = "1", count = "64", unban = "";
    private final bb renderer = new bb();
    private final List<iz> catalog = new ArrayList<iz>();
    private int left, top, width;

    public GuiVeilAdmin() {
        Set<Integer> ids = new HashSet<Integer>();
        // Index 0 is skipped and null slots are ignored; the set drops any stack whose c repeats
        // one already in the catalog, keeping the first.
        for (int id = 1; id < gm.c.length; id++) if (gm.c[id] != null) {
            iz stack = new iz(id, 1, 0);
            if (ids.add(stack.c)) catalog.add(stack);
        }
    }
    /**
     * Joins c and i() with a colon, dropping the suffix when i() is 0: 35 and 4 give "35:4", 35
     * and 0 give "35".
     */
    private static String itemCode(iz stack) { return stack.c + (stack.i() == 0 ? "" : ":" + stack.i()); }

    /**
     * Turns on LWJGL key repeat so a held key, such as backspace in a field, keeps producing
     * events; h() turns it off again.
     */
    @Override
    public void b() { Keyboard.enableRepeatEvents(true); layout(); }
    @Override
    public void h() { Keyboard.enableRepeatEvents(false); }
    @Override
    public boolean c() { return false; }
    private void button(int id, int x, int y, int w, String text) {
        // Buttons are capped at 400 wide and centred in their slot: a 500-wide slot gives a
        // 400-wide button shifted 50 to the right.
        int buttonWidth = Math.min(400, w);
        e.add(new ke(id, x + (w - buttonWidth) / 2, y, buttonWidth, 18, text));
    }

    private void layout() {
        // Clearing e first means the tab row and the close button are re-added on every call,
        // followed only by the current page's buttons.
        left = 12; top = 34; width = c - 24; e.clear();
        // Six tab buttons share the row with 4-px gaps: c = 324 gives width 300 and tabs (300 -
        // 20) / 6 = 46 wide.
        int third = (width - 20) / 6;
        button(5, left, top, third, "Режимы"); button(1, left + third + 4, top, third, "Игроки");
        button(2, left + (third + 4) * 2, top, third, "Предметы"); button(3, left + (third + 4) * 3, top, third, "Инвент.");
        button(6, left + (third + 4) * 4, top, third, "Мобы"); button(7, left + (third + 4) * 5, top, third, "Мир");
        button(4, c - 102, 10, 90, "Закрыть");
        // The action panel sits 124 px right of the player list and is at least 110 wide; width
        // 300 gives panelWidth 176 and actionHalf 86.
        int panelLeft = left + 124, panelTop = top + 28, panelWidth = Math.max(110, width - 124), actionHalf = (panelWidth - 4) / 2;
        if (page == 5) {
            int half = (width - 6) / 2;
            button(81, left, top + 40, half, "Рассвет (06:00)"); button(82, left + half + 6, top + 40, half, "День (12:00)");
            button(83, left, top + 66, half, "Закат (18:00)"); button(84, left + half + 6, top + 66, half, "Ночь (00:00)");
            button(80, left, top + 112, Math.min(200, width), "Скример 2");
        } else if (page == 0) {
            int tri = (panelWidth - 8) / 3;
            button(10, panelLeft, panelTop, actionHalf, "К игроку"); button(11, panelLeft + actionHalf + 4, panelTop, actionHalf, "Вернуться");
            button(16, panelLeft, panelTop + 51, tri, "Кик"); button(17, panelLeft + tri + 4, panelTop + 51, tri, "Бан");
            // The last button takes what is left after two tri-wide buttons and their gaps, so
            // rounding leftovers land in it.
            button(22, panelLeft + (tri + 4) * 2, panelTop + 51, panelWidth - (tri + 4) * 2, "В тюрьму");
            button(18, panelLeft, panelTop + 106, actionHalf, "Разбанить"); button(23, panelLeft + actionHalf + 4, panelTop + 106, actionHalf, "Освободить");
            // The seven 16-px player rows start at top + 39 and end at top + 151, exactly where
            // the paging buttons begin.
            button(19, left, top + 174, 116, "Обновить"); button(20, left, top + 151, 55, "Назад"); button(21, left + 59, top + 151, 57, "Далее");
        }
        else if (page == 1) {
            button(30, left, top + 173, 65, "Назад"); button(31, left + 69, top + 173, 65, "Далее");
            button(32, left + 138, top + 173, Math.max(130, width - 138), "Выдать выбранное"); button(33, left + 205, top + 151, Math.max(78, width - 205), "Очистить");
        }
        else if (page == 2) button(34, left, top + 162, width, "Прочитать инвентарь выбранного игрока");
        else if (page == 4) {
            int half = (width - 6) / 2;
            // These labels, and those of 46, 47 and 48, are left empty here because the draw
            // method rewrites them each frame from the current state.
            button(40, left, top + 36, half, ""); button(41, left + half + 6, top + 36, half, "");
            button(42, left, top + 58, half, ""); button(43, left + half + 6, top + 58, half, "");
            button(15, left, top + 80, half, "Неуязвимость"); button(46, left + half + 6, top + 80, half, "");
            button(44, left, top + 102, half, "К ближайшему данжу"); button(45, left + half + 6, top + 102, half, "В центр мира (0, 0)");
            button(49, left, top + 124, width, "В тюрьму");
            int triple = (width - 8) / 3;
            button(12, left, top + 146, triple, "Наблюдение"); button(13, left + triple + 4, top + 146, triple, "Стройка");
            button(14, left + (triple + 4) * 2, top + 146, triple, "Играть");
            button(47, left, top + 168, half, ""); button(48, left + half + 6, top + 168, half, "");
        }
        else if (page == 3) {
            button(59, left + (width - Math.min(200, width)) / 2, top + 27, Math.min(200, width), "Количество: " + mobCount);
            int cell = (width - 12) / 4;
            // Mob buttons form four columns 23 px apart; entry 18 lands in column 2 of row 4, at
            // top + 56 + 92.
            for (int i = 0; i < MOB_TYPES.length; i++) button(60 + i, left + i % 4 * (cell + 4), top + 56 + i / 4 * 23, cell, MOB_NAMES[i]);
        }
    }

    /**
     * With nothing selected, b.h.l is used when b.h exists; otherwise the empty selection is
     * returned.
     */
    private String target() { return selected.isEmpty() && b.h != null ? b.h.l : selected; }
    /**
     * The typed nick takes precedence over the list selection, and unlike target() there is no b.h
     * fallback.
     */
    private String accountTarget() { return !unban.trim().isEmpty() ? unban.trim() : selected; }

    @Override
    protected void a(ke button) {
        int id = button.f;
        if (id == 4) { b.a((da) null); return; }
        // Tab ids 1 to 3 map to pages 0 to 2; 5 and 6 map to 4 and 3 on the next line, and 7 maps
        // to 5.
        if (id >= 1 && id <= 3) { page = id - 1; layout(); return; }
        if (id == 5 || id == 6) { page = id == 5 ? 4 : 3; layout(); return; }
        if (id == 7) { page = 5; layout(); return; }
        // Closing and tab switching are handled above this gate, so they still work without
        // access; every action below needs it.
        if (!VeilAdminClient.allowed()) return;
        if (id == 47) { VeilAdminClient.toggleFog(); return; }
        if (id == 48) { VeilAdminClient.toggleNightVision(); return; }
        // Fog and night vision run even while busy() is true; every later action is dropped in
        // that state.
        if (VeilAdminClient.busy()) return;
        if (id == 80 && page == 5) {
            try {
                // Loads the class by name and calls its static testFromAdmin with b; any lookup,
                // access, invocation or linkage failure only sets a notice.
                Class.forName("unnamed.VeilEncounterClient").getMethod("testFromAdmin", Minecraft.class).invoke(null, b);
            }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                VeilAdminClient.notice = "Тест недоступен.";
            }
            return;
        }
        if (id >= 81 && id <= 84 && page == 5) {
            // Ids 81 to 84 index this array in order, so 83 sends "time sunset".
            String[] times = {"dawn", "day", "sunset", "night"};
            VeilAdminClient.request("time " + times[id - 81]);
            return;
        }
        if (id >= 40 && id <= 43) {
            if (!VeilAdminClient.toolsKnown) return;
            // Each toggle asks for the opposite of its known state: id 41 with invisible true
            // sends "vanish off".
            String key = id == 40 ? "fly" : id == 41 ? "vanish" : id == 42 ? "rain" : "health";
            boolean enabled = id == 40 ? VeilAdminClient.flying : id == 41 ? VeilAdminClient.invisible
                    : id == 42 ? VeilAdminClient.raining : VeilAdminClient.showHealth;
            VeilAdminClient.request(key + (enabled ? " off" : " on"));
            return;
        }
        if (id == 44) {
            VeilAdminClient.request("dungeon");
            return;
        }
        if (id == 45) {
            VeilAdminClient.request("center");
            return;
        }
        if (id == 49) {
            VeilAdminClient.request("prison");
            return;
        }
        if (id == 46) {
            if (VeilAdminClient.phaseKnown) VeilAdminClient.request("phase " + (VeilAdminClient.phasing ? "off" : "on"));
            return;
        }
        if (id == 59) {
            // Each press advances 1 to 3, 3 to 5, and 5 (or any other value) back to 1, then
            // re-lays out so the count button shows the new number.
            mobCount = mobCount == 1 ? 3 : mobCount == 3 ? 5 : 1;
            layout();
            return;
        }
        if (id >= 60 && id < 60 + MOB_TYPES.length) {
            VeilAdminClient.request("spawnmob " + MOB_TYPES[id - 60] + " " + mobCount);
            return;
        }
        // Paging clamps offset to [0, size - 7]: with 20 players and offset 7, Далее gives min(13,
        // 14) = 13. Catalog paging below caps at (size - 1) / 40, so 85 items allow pages 0 to 2.
        if (id == 19) VeilAdminClient.refresh();
        else if (id == 20) offset = Math.max(0, offset - 7);
        else if (id == 21) offset = Math.min(Math.max(0, VeilAdminClient.players.size() - 7), offset + 7);
        else if (id == 10) VeilAdminClient.request("tp " + target());
        else if (id == 11) VeilAdminClient.request("back");
        else if (id == 12) VeilAdminClient.request("mode observe");
        else if (id == 13) VeilAdminClient.request("mode build");
        else if (id == 14) VeilAdminClient.request("mode normal");
        else if (id == 15) VeilAdminClient.request("god");
        else if (id == 16 || id == 17) {
            // Kick and ban refuse to send without a trimmed, non-empty reason; the trimmed reason
            // is appended after the target.
            if (reason.trim().isEmpty()) { VeilAdminClient.notice = "Введите причину."; return; }
            VeilAdminClient.request((id == 16 ? "kick " : "ban ") + target() + " " + reason.trim());
        } else if (id == 18) VeilAdminClient.request("unban " + unban.trim());
        else if (id == 22 || id == 23) {
            String accountId = accountTarget();
            // Jail and unjail need either a typed nick or a list selection.
            if (accountId.isEmpty()) {
                VeilAdminClient.notice = "Выберите игрока или введите ник.";
                return;
            }
            VeilAdminClient.request((id == 22 ? "jail " : "unjail ") + accountId);
        }
        else if (id == 30) catalogPage = Math.max(0, catalogPage - 1);
        else if (id == 31) catalogPage = Math.min((catalog.size() - 1) / 40, catalogPage + 1);
        else if (id == 32) VeilAdminClient.request("give " + target() + " " + item + " " + count);
        else if (id == 33) VeilAdminClient.request("clear");
        else if (id == 34) VeilAdminClient.request("invsee " + target());
    }

    /** Draws text, cutting characters off the end until it fits the given width. */
    private void line(String value, int x, int y, int width, int color) {
        // Characters are cut one at a time, re-measuring with g.a each pass; if even one character
        // exceeds width, the loop ends on an empty string and nothing visible is drawn.
        String text = value;
        while (text.length() > 0 && g.a(text) > width) text = text.substring(0, text.length() - 1);
        b(g, text, x, y, color);
    }
    private void field(String caption, String value, int x, int y, int width, int id) {
        // The caption sits 10 px above a 17-px box that is lighter while this field has focus.
        line(caption, x, y - 10, width, 0xA7BCB3); a(x, y, x + width, y + 17, focus == id ? 0xFF476357 : 0xFF263B33);
        // The caret "_" blinks by showing whenever the current millisecond time divided by 500 is
        // even, that is, every other half second.
        line(value + (focus == id && System.currentTimeMillis() / 500 % 2 == 0 ? "_" : ""), x + 4, y + 5, width - 8, 0xF2EADC);
    }
    private boolean hit(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    public void a(int mouseX, int mouseY, float delta) {
        // Two fills cover the screen: a full-size one, then a second inset by 6 px on every side.
        a(0, 0, c, d, 0xEB09130F); a(6, 6, c - 6, d - 6, 0xEF15251D);
        // Any mode other than observe or build is labelled as normal play.
        line("THE VEIL / Администрирование", left, 14, c - 130, 0xD9D5B5); line(VeilAdminClient.mode.equals("observe") ? "Наблюдение" :
                VeilAdminClient.mode.equals("build") ? "Строительство" : "Обычная игра", left, 27, width, 0xA0C7AD);
        int panelLeft = left + 124, panelTop = top + 28, panelWidth = Math.max(110, width - 124);
        // Without access only this message replaces the page content; the buttons are still drawn
        // below, with g switched off for every id above 7 except 47 and 48.
        if (!VeilAdminClient.allowed()) line("Административный доступ недоступен.", left, top + 45, width, 0xF2B4A2);
        else if (page == 0) {
            line("Выбран: " + target(), left, top + 24, 118, 0xC9D8CA);
            // Draws at most seven names starting at offset; the row whose name equals selected
            // gets the lighter fill.
            for (int i = 0; i < 7 && offset + i < VeilAdminClient.players.size(); i++) {
                String name = VeilAdminClient.players.get(offset + i); int y = top + 39 + i * 16;
                a(left, y, left + 116, y + 16, name.equals(selected) ? 0xFF50604B : 0xFF20352A);
                line(name, left + 4, y + 4, 108, 0xE9E7D5);
            }
            // Keeps only the status tokens that start with "TPS" or "heap=", each followed by a
            // space.
            String shortStatus = ""; for (String part : VeilAdminClient.status.split(" ")) if (part.startsWith("TPS") || part.startsWith("heap=")) shortStatus += part + " ";
            line(shortStatus, left + 105, 27, width - 105, 0xA7BCB3);
            field("Причина (для кика/бана)", reason, panelLeft, panelTop + 31, panelWidth, 1);
            field("Ник (разбан / тюрьма)", unban, panelLeft, panelTop + 85, panelWidth, 2);
            line("Для тюрьмы выберите игрока или введите ник.", panelLeft, panelTop + 129, panelWidth, 0xA7BCB3);
        } else if (page == 1) {
            line("Получатель: " + target() + "   (выберите на вкладке Игроки)", left, top + 25, width, 0xC9D8CA);
            // Ten columns per row: width 300 gives (300 - 4) / 10 = 29, capped to 28. Four rows of
            // 23 px make 40 items per page.
            int cell = Math.min(28, (width - 4) / 10), originX = left + 2, originY = top + 43;
            for (int i = 0; i < 40 && catalogPage * 40 + i < catalog.size(); i++) {
                iz stack = catalog.get(catalogPage * 40 + i); int x = originX + i % 10 * cell, y = originY + i / 10 * 23;
                // A cell is highlighted when its code equals the item field exactly, so typing
                // "35:4" highlights that cell.
                a(x, y, x + cell - 2, y + 21, item.equals(itemCode(stack)) ? 0xFF61725B : 0xFF293C30);
                GL11.glPushMatrix(); VeilCompass.preview(renderer, g, b.p, stack, x + 2, y + 2); GL11.glPopMatrix();
                // Lighting and depth testing are switched off after each preview so the following
                // fills and text draw flat on top.
                GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_DEPTH_TEST);
                // When the pointer is over a cell, its code and the text nh.a() returns for
                // stack.l() + ".name" are drawn in a line below the grid.
                if (hit(mouseX, mouseY, x, y, cell, 21)) line("ID " + itemCode(stack) + " — " + nh.a().a(stack.l() + ".name"), left, top + 137, width, 0xE7DDBD);
            }
            field("ID[:данные]", item, left, top + 151, 110, 3); field("Количество", count, left + 120, top + 151, 75, 4);
        } else if (page == 2) {
            line("Снимок: " + VeilAdminClient.inventoryOwner + " / только чтение", left, top + 27, width, 0xDEDBC3);
            int originX = left + 4, originY = top + 47;
            // Forty slots in rows of nine: slot i sits at column i % 9 and row i / 9, so slot 38
            // is column 2 of row 4. Null slots keep only their background.
            for (int i = 0; i < 40; i++) {
                int x = originX + i % 9 * 22, y = originY + i / 9 * 22; a(x, y, x + 20, y + 20, 0xFF293C30);
                iz stack = VeilAdminClient.inventory.get(i); if (stack == null) continue;
                VeilCompass.preview(renderer, g, b.p, stack, x + 2, y + 2); renderer.b(g, b.p, stack, x + 2, y + 2);
                GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_DEPTH_TEST);
                // The hover line shows the slot index, the looked-up name, a and h() of the stack.
                if (hit(mouseX, mouseY, x, y, 20, 20)) line("Слот " + i + ": " + nh.a().a(stack.l() + ".name") + " x" + stack.a + " / данные " + stack.h(), left, top + 145, width, 0xE7DDBD);
            }
        } else if (page == 4) line("Прохождение скрывает вас и сохраняет инвентарь.", left, top + 24, width, 0xC9D8CA);
        else if (page == 5) line("Время изменится для всех игроков текущего мира.", left, top + 26, width, 0xC9D8CA);
        else if (page == 3) line("Наведитесь на землю рядом; для спрута — на воду.", left, top + 179, width, 0xA7BCB3);
        // g is recomputed for every button each frame: tab and close ids (7 and below) always get
        // true, the rest only with access and when not busy.
        for (Object item : e) { ke toggle = (ke) item; int id = toggle.f; toggle.g = id <= 7 || VeilAdminClient.allowed() && !VeilAdminClient.busy();
            if (id >= 40 && id <= 43) { boolean active = id == 40 ? VeilAdminClient.flying : id == 41 ? VeilAdminClient.invisible : id == 42 ? VeilAdminClient.raining : VeilAdminClient.showHealth;
                toggle.e = (id == 40 ? "Полёт" : id == 41 ? "Невидимость" : id == 42 ? "Дождь" : "Показывать HP") + ": " + (VeilAdminClient.toolsKnown ? active ? "вкл." : "выкл." : "…");
                // Rain and HP (42, 43) also need toolsKnown; fly and vanish (40, 41) also need
                // normal mode and phasing off.
                toggle.g &= VeilAdminClient.toolsKnown && (id >= 42 || VeilAdminClient.mode.equals("normal") && !VeilAdminClient.phasing); }
            if (id == 46) { toggle.e = "Сквозь блоки: " + (VeilAdminClient.phaseKnown ? VeilAdminClient.phasing ? "вкл." : "выкл." : "…");
                // Phase stays off in build mode and until its state is known.
                toggle.g &= VeilAdminClient.phaseKnown && !VeilAdminClient.mode.equals("build"); }
            if (id == 47) {
                toggle.e = "Туман: " + (VeilAdminClient.fogOff() ? "выкл." : "вкл.") + (VeilAdminClient.phasing ? " (проход)" : "");
                // Fog and night vision assign g outright rather than combining it, so busy() does
                // not switch them off, only phasing or lack of access.
                toggle.g = VeilAdminClient.allowed() && !VeilAdminClient.phasing;
            }
            if (id == 48) {
                toggle.e = "Ночное зрение: " + (VeilAdminClient.nightVision() ? "вкл." : "выкл.");
                toggle.g = VeilAdminClient.allowed() && !VeilAdminClient.phasing;
            }
            // Mob buttons are only switched on in normal mode.
            if (id >= 60 && id < 60 + MOB_TYPES.length) toggle.g &= VeilAdminClient.mode.equals("normal"); }
        // super.a runs after g and e are updated, so this frame already shows the new labels and
        // states.
        super.a(mouseX, mouseY, delta);
        line(VeilAdminClient.notice, left, d - 10, width, 0xE0C891);
        // The confirmation box is drawn after the buttons and dims the whole screen, so it covers
        // the page while pending.
        if (!VeilAdminClient.confirmation.isEmpty()) {
            a(0, 0, c, d, 0xDF07100B);
            int y = d / 2 - 42;
            a(20, y - 12, c - 20, y + 94, 0xFF314738);
            String action = VeilAdminClient.confirmAction;
            // Any action not listed falls through to the unban title.
            String title = action.equals("clear") ? "Очистка вещей"
                    : action.equals("kick") ? "Кик" : action.equals("ban") ? "Бан"
                    : action.equals("jail") ? "В тюрьму" : action.equals("unjail") ? "Освободить" : "Разбан";
            line(title + ": " + VeilAdminClient.confirmTarget, 30, y, c - 60, 0xF0DBC0);
            // Kick and ban show the local reason field if it is non-empty; other actions show a
            // fixed hint.
            line(action.equals("clear") ? "Только строительный инвентарь."
                    : (action.equals("kick") || action.equals("ban")) && !reason.isEmpty() ? reason
                    : "Проверьте выбранный аккаунт.", 30, y + 18, c - 60, 0xD3D7C7);
            // These two buttons are rebuilt each frame and never added to e, so clicks on them are
            // hit-tested by hand in the mouse handler using the same rectangles.
            new ke(90, 30, y + 40, (c - 64) / 2, 18, "Да (Enter)").a(b, mouseX, mouseY);
            new ke(91, 34 + (c - 64) / 2, y + 40, (c - 64) / 2, 18, "Отмена (Esc)").a(b, mouseX, mouseY);
            line("Подтверждение действует 30 секунд.", 30, y + 70, c - 60, 0xA5B8A7);
        }
    }

    @Override
    protected void a(int x, int y, int mouse) {
        if (!VeilAdminClient.confirmation.isEmpty()) {
            int box = d / 2 - 42;
            // Clicks are turned into Enter and Escape key presses so both paths share the
            // confirmation logic in the key handler; every click returns before the normal
            // handling.
            if (mouse == 0 && hit(x, y, 30, box + 40, (c - 64) / 2, 18)) a('\n', Keyboard.KEY_RETURN);
            else if (mouse == 0 && hit(x, y, 34 + (c - 64) / 2, box + 40, (c - 64) / 2, 18)) a('\0', Keyboard.KEY_ESCAPE);
            return;
        }
        super.a(x, y, mouse);
        // After super.a, only left clicks with access go further.
        if (mouse != 0 || !VeilAdminClient.allowed()) return;
        // Focus is cleared on every such click, so clicking outside a field unfocuses typing.
        int panelLeft = left + 124, panelTop = top + 28, panelWidth = Math.max(110, width - 124); focus = 0;
        if (page == 0) {
            // A click on a visible row selects it; clicking elsewhere never clears the selection.
            for (int i = 0; i < 7 && offset + i < VeilAdminClient.players.size(); i++) if (hit(x, y, left, top + 39 + i * 16, 116, 16)) selected = VeilAdminClient.players.get(offset + i);
            if (hit(x, y, panelLeft, panelTop + 31, panelWidth, 17)) focus = 1;
            if (hit(x, y, panelLeft, panelTop + 85, panelWidth, 17)) focus = 2;
        } else if (page == 1) {
            if (hit(x, y, left, top + 151, 110, 17)) focus = 3;
            if (hit(x, y, left + 120, top + 151, 75, 17)) focus = 4;
            int cell = Math.min(28, (width - 4) / 10);
            for (int i = 0; i < 40 && catalogPage * 40 + i < catalog.size(); i++) if (hit(x, y, left + 2 + i % 10 * cell, top + 43 + i / 10 * 23, cell, 21)) {
                iz stack = catalog.get(catalogPage * 40 + i); item = itemCode(stack);
                int entered; try { entered = Integer.parseInt(count); }
                catch (NumberFormatException ignored) { entered = 1; }
                // The count is clamped to [1, stack.c()], and an unparsable count counts as 1:
                // "64" with a cap of 16 becomes "16", and "" becomes "1".
                count = String.valueOf(Math.max(1, Math.min(stack.c(), entered)));
            }
        }
    }

    @Override
    protected void a(char character, int key) {
        if (!VeilAdminClient.confirmation.isEmpty()) {
            if (key == Keyboard.KEY_ESCAPE) { VeilAdminClient.confirmation = ""; VeilAdminClient.notice = "Действие отменено."; }
            else if (key == Keyboard.KEY_RETURN) {
                String confirmationId = VeilAdminClient.confirmation;
                // The confirmation is cleared only when request returns true, so a refused request
                // leaves the box open for another try.
                if (VeilAdminClient.request("confirm " + confirmationId)) VeilAdminClient.confirmation = "";
            }
            return;
        }
        // Outside the overlay, Escape does what the close button (id 4) does.
        if (key == Keyboard.KEY_ESCAPE) { b.a((da) null); return; }
        String text = focus == 1 ? reason : focus == 2 ? unban : focus == 3 ? item : focus == 4 ? count : null; if (text == null) return;
        // Backspace removes one character. Typed characters skip control characters, char 167 and
        // '|', and respect length caps of 60, 16, 9 and 2 by field. The nick takes only
        // [A-Za-z0-9_], item takes digits and ':', and count takes only digits. A count of "64" is
        // already at its cap, so further digits are ignored.
        if (key == Keyboard.KEY_BACK && text.length() > 0) text = text.substring(0, text.length() - 1);
        else if (!Character.isISOControl(character) && character != 167 && character != '|' && text.length()
                < (focus == 1 ? 60 : focus == 2 ? 16 : focus == 3 ? 9 : 2) && (focus == 1 || focus == 2
                && String.valueOf(character).matches("[A-Za-z0-9_]") || focus >= 3 && (Character.isDigit(character) || focus == 3 && character == ':'))) text += character;
        // The edited copy is written back to whichever field had focus.
        if (focus == 1) reason = text; if (focus == 2) unban = text; if (focus == 3) item = text; if (focus == 4) count = text;
    }
}
