package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

/** Stand-in: the entity render dispatcher: instance a, camera position b c d, viewer h, view yaw i and pitch j. */
public class th {
    public static th a = new th();
    public static double b, c, d;
    public final ra f = new ra();
    public ls h;
    public float i, j;
    /** The entities drawn this frame, and the rod ends of the fishing lines (camera-relative). */
    public final List<sn> drawn = new ArrayList<sn>();
    public final List<bt> rods = new ArrayList<bt>();
    private final bw renderer = new bw();

    /**
     * Draws the world's entities as the viewer sees them (its camera position in b c d); living
     * ones are coloured by their light, which the patched renderer asks the mod's lighting for.
     * The patched game skips those the mod's darkness hides; a bobber draws its line.
     */
    public void a(fd world, ls viewer, float partialTicks) {
        h = viewer;
        b = viewer.bl + (viewer.aM - viewer.bl) * partialTicks;
        c = viewer.bm + (viewer.aN - viewer.bm) * partialTicks;
        d = viewer.bn + (viewer.aO - viewer.bn) * partialTicks;
        drawn.clear();
        rods.clear();
        for (Object item : world.b) {
            if (item == viewer || PatchHooks.bool("VeilSurvivalClient", "invisible", item)) continue;
            if (item instanceof lx) line((lx) item);
            if (!(item instanceof ls)) continue;
            ls entity = (ls) item;
            float brightness = world.c(in.b(entity.aM), in.b(entity.aN), in.b(entity.aO));
            if (!PatchHooks.run("VeilLighting", "entityColor", brightness, brightness, brightness, entity)) GL11.glColor3f(brightness, brightness, brightness);
            drawn.add(entity);
        }
    }

    /** The name tags of the entities drawn this frame: the patched renderers let the admin client label players' and mobs' health. */
    public void b(float partialTicks) {
        for (sn entity : drawn) {
            double x = entity.aM - b, y = entity.aN - c, z = entity.aO - d;
            PatchHooks.call("VeilAdminClient", entity instanceof gs ? "renderHealth" : "renderMobHealth", entity, x, y, z);
        }
    }

    /**
     * A bobber's line, from the bobber to its angler's rod: at the viewer's hand in first person,
     * else at the angler (the patched renderer asks the fishing client which).
     */
    private void line(lx bobber) {
        if (bobber.b == null) return;
        boolean third = net.minecraft.client.Minecraft.instance().z.E;
        Object patched = PatchHooks.call("VeilFishingClient", "thirdPerson", third, bobber.b);
        if (patched != null) third = (Boolean) patched;
        bt rod = third ? bt.b(bobber.b.aM - b, bobber.b.aN + 1.2D - c, bobber.b.aO - d) : bt.b(0.0D, 1.5D, 0.3D);
        nw.a.b();
        nw.a.a(bobber.aM - b, bobber.aN - c, bobber.aO - d, 0, 0);
        nw.a.a(rod.a, rod.b, rod.c, 0, 0);
        nw.a.a();
        rods.add(rod);
    }

    /** The renderer for an entity. */
    public bw a(sn entity) {
        return renderer;
    }
}
