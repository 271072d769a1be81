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

    private int frames, fps;
    private long second;

    /**
     * Draws the hud: the vignette, the mod's notices, the debug screen when shown (the patched
     * game lets the admin client shorten its lines), then the chat lines younger than 200 ticks
     * (all while the chat is open).
     */
    public void a(Minecraft game, float partialTicks) {
        qq scaled = new qq(game.z, game.d, game.e);
        PatchHooks.call("VeilAdminClient", "vignette", game, scaled.a(), scaled.b());
        PatchHooks.call("VeilSurvivalClient", "renderWaterNotice", game);
        frames++;
        if (System.nanoTime() - second >= 1000000000L) {
            fps = frames;
            frames = 0;
            second = System.nanoTime();
        }
        if (game.z.D) {
            String[] debug = {fps + " fps, " + game.g.marks + " chunk updates", "E: " + th.a.drawn.size() + "/" + game.f.b.size(),
                    String.format(java.util.Locale.ROOT, "x: %.2f y: %.2f z: %.2f", game.h.aM, game.h.aN, game.h.aO)};
            for (int i = 0; i < debug.length; i++) {
                Object shown = PatchHooks.call("VeilAdminClient", i == 0 ? "debugPerformance" : "debugLine", debug[i]);
                if (shown != null) debug[i] = (String) shown;
                if (!debug[i].isEmpty()) b(game.q, debug[i], 2, 2 + i * 10, 0xFFFFFF);
            }
        }
        boolean open = game.r instanceof gc;
        int count = PatchHooks.has("VeilMobileChat") ? PatchHooks.integer("VeilMobileChat", "vanillaLineCount", e) : e.size();
        for (int i = 0; i < Math.min(count, open ? 20 : 10); i++) {
            if (open || e.get(i).b < 200) b(game.q, e.get(i).a, 2, scaled.b() - 48 - i * 9, 0xFFFFFF);
        }
        PatchHooks.call("VeilMobileChat", "render", this, game, e);
    }
}
