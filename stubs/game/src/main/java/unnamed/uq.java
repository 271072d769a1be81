package unnamed;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Stand-in: the in-game hud and its chat lines e (newest first, at most 100). The patched hud
 * lets the mod draw the vignette, set the chat's width and draw the chat on mobile.
 */
public class uq extends ub {
    public final List<sw> e = new ArrayList<sw>();

    /** Adds a chat line; a line wider than the chat goes on in the next lines. */
    public void a(String line) {
        Minecraft game = Minecraft.instance();
        int width = PatchHooks.has("VeilMobileChat") ? PatchHooks.integer("VeilMobileChat", "lineWidth", game) : 320;
        while (game.q.a(line) > width) {
            int end = 1;
            while (end < line.length() && game.q.a(line.substring(0, end + 1)) <= width) end++;
            add(line.substring(0, end));
            line = line.substring(end);
        }
        add(line);
    }

    private void add(String line) {
        e.add(0, new sw(line));
        while (e.size() > 100) e.remove(e.size() - 1);
    }

    /** A tick: the chat lines age. */
    public void a() {
        for (sw line : e) line.b++;
    }

    /** Draws the hud: the vignette, then the chat lines younger than 200 ticks (all while the chat is open). */
    public void a(Minecraft game, float partialTicks) {
        qq scaled = new qq(game.z, game.d, game.e);
        PatchHooks.call("VeilAdminClient", "vignette", game, scaled.a(), scaled.b());
        boolean open = game.r instanceof gc;
        int count = PatchHooks.has("VeilMobileChat") ? PatchHooks.integer("VeilMobileChat", "vanillaLineCount", e) : e.size();
        for (int i = 0; i < Math.min(count, open ? 20 : 10); i++) {
            if (open || e.get(i).b < 200) b(game.q, e.get(i).a, 2, scaled.b() - 48 - i * 9, 0xFFFFFF);
        }
        PatchHooks.call("VeilMobileChat", "render", this, game, e);
    }
}
