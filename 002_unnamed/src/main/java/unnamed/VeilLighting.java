/*
 * Computes colored light for block, entity, held-item, hand and vignette rendering by packing a
 * sky level and a block level into one byte and looking the pair up in a 16x288 RGB image table.
 * level() and saved() read stored light from a world or a ChunkRegion, mixed() packs it, and
 * color() turns it into RGB. renderBlock sets a per-thread lava tint that color() applies through
 * surface() while that block renders. The table is read during class initialization, so a missing
 * or malformed image makes the class unusable. A separate helper prepends this module's JAR to a
 * launch classpath.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

import veil.survival.LightRules;
import veil.zone.DenseFogZone;

/** Colored lighting backed by the profile 1 light table. */
public final class VeilLighting {
    /**
     * Only the exact value "0" disables the profile; when both the property and the environment
     * variable are unset the default is null, which counts as enabled.
     */
    private static final boolean ENABLED = !"0".equals(System.getProperty("veil.lighting.profile",
            System.getenv("VEIL_LIGHT_PROFILE")));
    /**
     * Eighteen rows of 256 entries each, flattened so that index = row<<8 | sky<<4 | block.
     */
    private static final int[] TABLE = readTable();
    /**
     * Per-channel vignette multipliers, starting at 1 and eased toward a light-derived target on
     * each vignette call.
     */
    private static final float[] VIGNETTE = {1.0F, 1.0F, 1.0F};
    /**
     * Tint that applies only while renderBlock renders one block on this thread; surface() reads
     * it.
     */
    private static final ThreadLocal<Integer> SURFACE = new ThreadLocal<Integer>();

    /**
     * Picks a tint, sets it for the duration of the render call, then restores the outer value so
     * nested calls do not leak their tint.
     */
    public static boolean renderBlock(cv renderer, uu block, int x, int y, int z) {
        Integer previousSurface = SURFACE.get();
        int tint = 0;
        xp access = renderer.c;
        // The strong warm tint applies when any of the six face neighbours or the four cells
        // beside the block one level up is lava. It is skipped inside dense fog zones, for lava
        // blocks themselves, and when there is no block access.
        if (enabled() && !DenseFogZone.contains(x + .5, z + .5) && !LightRules.lava(block.bn)
                && access != null && (lava(access, x - 1, y, z) || lava(access, x + 1, y, z)
                || lava(access, x, y - 1, z) || lava(access, x, y + 1, z)
                || lava(access, x, y, z - 1) || lava(access, x, y, z + 1)
                || lava(access, x - 1, y + 1, z) || lava(access, x + 1, y + 1, z)
                || lava(access, x, y + 1, z - 1) || lava(access, x, y + 1, z + 1))) tint = 0x2A1E14;
        // Tried only if the first check found nothing: lava in a diagonal corner column, at y or
        // y+1, gives the weaker tint.
        if (tint == 0 && enabled() && !DenseFogZone.contains(x + .5, z + .5)
                && !LightRules.lava(block.bn) && access != null) {
            for (int dx = -1; dx <= 1; dx += 2)
                for (int dz = -1; dz <= 1; dz += 2)
                    if (lava(access, x + dx, y, z + dz)
                            || lava(access, x + dx, y + 1, z + dz)) tint = 0x150F0A;
        }
        SURFACE.set(tint);
        try {
            return renderer.l(block, x, y, z);
        } finally {
            if (previousSurface == null) SURFACE.remove();
            else SURFACE.set(previousSurface);
        }
    }

    /**
     * A y outside the accessible height range counts as not lava, without reading the block at
     * all.
     */
    private static boolean lava(xp access, int x, int y, int z) {
        return y >= VeilCubeClient.accessMinimumY(access)
                && y < VeilCubeClient.accessExclusiveMaximumY(access)
                && LightRules.lava(access.a(x, y, z));
    }

    /**
     * Each channel is the larger of the color and the tint, so the tint acts as a floor; for
     * example 0x101030 with 0x2A1E14 gives 0x2A1E30.
     */
    private static int surface(int color) {
        Integer add = SURFACE.get();
        if (add == null || add == 0) return color;
        return (Math.max(color >> 16 & 255, add >> 16 & 255) << 16)
                | (Math.max(color >> 8 & 255, add >> 8 & 255) << 8)
                | Math.max(color & 255, add & 255);
    }
    private VeilLighting() {}
    public static boolean enabled() { return ENABLED || VeilSurvivalClient.active(); }
    /** Returns a copy of the launch arguments with this module's JAR prepended to the "-cp" value. */
    public static List<String> withOverlayClasspath(List<String> arguments) throws IOException {
        List<String> copy = new ArrayList<String>(arguments);
        int index = copy.indexOf("-cp");
        // The value that follows "-cp" is needed, so "-cp" as the last argument is rejected as
        // well.
        if (index < 0 || index + 1 >= copy.size()) {
            throw new IOException("Missing game classpath");
        }
        try {
            File jar = new File(VeilLighting.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getCanonicalFile();
            // Running from a class directory instead of a JAR is rejected.
            if (!jar.isFile()) throw new IOException("Lighting preview must run from its module JAR");
            // The JAR goes first, so its classes are found ahead of same-named classes later on
            // the classpath.
            copy.set(index + 1, jar.getPath() + File.pathSeparator + copy.get(index + 1));
            return copy;
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid lighting module path", exception);
        }
    }

    /**
     * Called from a static initializer, so any IOException is rethrown as
     * ExceptionInInitializerError.
     */
    private static int[] readTable() {
        try (InputStream input = VeilLighting.class.getResourceAsStream("/veil/lightcolor1.png")) {
            if (input == null) throw new IOException("Missing profile 1 light table");
            BufferedImage image = ImageIO.read(input);
            if (image == null || image.getWidth() != 16 || image.getHeight() != 288) {
                throw new IOException("Invalid profile 1 light table");
            }
            // Entries are ARGB; lookup masks the alpha byte off.
            return image.getRGB(0, 0, 16, 288, null, 0, 16);
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }
    /**
     * Example: row 16, sky 0, block 15 gives index 4096 + 15 = 4111.
     */
    public static int lookup(int row, int sky, int block) {
        if (row < 0 || row > 17 || sky < 0 || sky > 15 || block < 0 || block > 15) {
            throw new IllegalArgumentException("Light index out of range");
        }
        return TABLE[(row << 8) | (sky << 4) | block] & 0xFFFFFF;
    }
    /**
     * Only these two access types are accepted; anything else throws.
     */
    static fd world(xp access) {
        if (access instanceof fd) return (fd) access;
        if (access instanceof ChunkRegion) return ((ChunkRegion) access).world;
        throw new IllegalArgumentException("Unsupported light access: "
                + access.getClass().getName());
    }
    /**
     * Chooses the table row: 16 or 17 for the two special t.g values, 15 when t.e is set, and
     * otherwise world.f clamped to 0..15.
     */
    static int row(fd world) {
        return world.t.g == -1 ? 16
                : world.t.g == 1 ? 17
                : world.t.e ? 15
                : Math.max(0, Math.min(15, world.f));
    }
    /**
     * y is clamped to 0..127. Region chunk indices are relative to the region's minimum chunk; for
     * x = -1, x>>4 is -1 and x&15 is 15. A position outside the loaded chunks returns type.c.
     */
    static int saved(xp access, eb type, int x, int y, int z) {
        int capturedY = Math.max(0, Math.min(127, y));
        if (access instanceof fd) {
            return ((fd) access).a(type, x, capturedY, z);
        }
        ChunkRegion region = (ChunkRegion) access;
        int cx = (x >> 4) - region.minChunkX;
        int cz = (z >> 4) - region.minChunkZ;
        if (cx < 0 || cx >= region.chunks.length || cz < 0 || cz >= region.chunks[cx].length
                || region.chunks[cx][cz] == null) return type.c;
        return region.chunks[cx][cz].getSavedLightValue(type, x & 15, capturedY, z & 15);
    }
    static int level(xp access, eb type, int x, int y, int z) {
        // Cube-client lighting takes precedence over every check below.
        if (VeilCubeClient.lightingActive(access, y)) {
            return VeilCubeClient.lightingLevel(access, type, x, y, z);
        }
        fd world = world(access);
        if (type == eb.a && world.t.e) return 0;
        // Out-of-range coordinates report the default light value.
        if (x < -32000000 || z < -32000000 || x >= 32000000 || z > 32000000) return type.c;
        // Only direct world access returns the default above the build height;
        // region access clamps y instead.
        if (access instanceof fd && y >= 128) return type.c;
        // With region access, y outside 0..127 is clamped rather than rejected.
        int base = Math.max(0, Math.min(127, y));
        int id = access.a(x, base, z);
        uu block = uu.m[id];
        // Blocks that do not match this test return their own stored value. Matching blocks
        // instead use the brightest of the cell above and the four horizontal neighbours; the cell
        // below is never read.
        if (!(id > 0 && block != null && block.bA != ln.a
                && (block.b() == 10
                || block instanceof wb && !block.c()
                || id == uu.SPECIAL_BLOCK.bn || uu.opaqueCubeLookup[id]
                || uu.q[id] == 0))) return saved(access, type, x, base, z);
        // At base 127 the cell above is 128, which saved() clamps back to 127.
        int above = saved(access, type, x, base + 1, z);
        int west = saved(access, type, x - 1, base, z);
        int east = saved(access, type, x + 1, base, z);
        int north = saved(access, type, x, base, z - 1);
        int south = saved(access, type, x, base, z + 1);
        return Math.max(above, Math.max(Math.max(west, east), Math.max(north, south)));
    }

    /**
     * The result packs sky into the high nibble and block into the low nibble; for example sky 12
     * and block 7 give 0xC7. Block light is capped at 15.
     */
    public static int mixed(xp access, int x, int y, int z, int block) {
        // In a survival dense-fog zone the block argument is ignored. The lantern value replaces
        // block light, and sky light is forced to 0 once world.f reaches 11.
        if (VeilSurvivalClient.active(world(access)) && DenseFogZone.contains(x + .5, z + .5)) {
            fd world = world(access);
            int sky = world.f >= 11 ? 0
                    : level(access, eb.a, x, y, z);
            int effectiveBlock = VeilSurvivalClient.lantern(world, x, y, z);
            if (sky > 0) lm.dirty = true;
            return (sky << 4) | Math.min(15, effectiveBlock);
        }
        int sky = level(access, eb.a, x, y, z);
        int effectiveBlock = Math.max(Math.max(block, level(access, eb.b, x, y, z)),
                VeilSurvivalClient.dynamic(world(access), x, y, z));
        // Any nonzero sky light sets lm.dirty.
        if (sky > 0) lm.dirty = true;
        return (sky << 4) | Math.min(15, effectiveBlock);
    }

    public static int mixed(uu block, xp access, int x, int y, int z) {
        return mixed(access, x, y, z, uu.s[access.a(x, y, z)]);
    }
    /**
     * Unpacks the two nibbles and maps them through the table row for the current world, then
     * applies the surface tint and the night-vision adjustment.
     */
    public static int color(xp access, int light) {
        fd world = world(access);
        int sky = (light >> 4) & 0xF;
        int block = light & 0xF;
        if (!VeilSurvivalClient.active(world)) {
            return VeilAdminClient.nightVisionColor(
                    surface(lookup(row(world), sky, block)));
        }
        // When LightRules reports no effective light, only the surface tint can keep the result
        // from being black.
        if (LightRules.effective(sky, block, 0, world.f) == 0) {
            return VeilAdminClient.nightVisionColor(surface(0));
        }
        // Sky light is first lowered by the extra-night amount, with a floor of 0. A table color
        // of exactly 0 is raised to 0x010101.
        int color = lookup(row(world), Math.max(0,
                sky - LightRules.extraNight(world.f)), block);
        int minimum = 0x010101;
        return VeilAdminClient.nightVisionColor(surface(color == 0 ? minimum : color));
    }
    public static int color(xp access, int x, int y, int z, int block) {
        return color(access, mixed(access, x, y, z, block));
    }
    public static int blockColor(uu block, xp access, int x, int y, int z) {
        // Lava outside dense fog zones is drawn at full white.
        if (LightRules.lava(block.bn) && !DenseFogZone.contains(x + .5, z + .5)) {
            return 0xFFFFFF;
        }
        return color(access, mixed(block, access, x, y, z));
    }
    public static float shade(uu block, xp access, int x, int y, int z) {
        return 1.0F;
    }
    /**
     * In survival, the light is sampled at the feet (0.1 above the bottom of the box) and at
     * LightRules.sourceY, taking the maximum of each nibble separately; feet 0x53 and source 0x28
     * give 0x58. Otherwise one sample is taken two thirds of the way up the bounding box.
     */
    public static int entityLight(sn entity) {
        if (VeilSurvivalClient.active(entity.aI)) {
            int x = LightRules.floor(entity.aM), z = LightRules.floor(entity.aO);
            int feet = mixed(entity.aI, x, LightRules.floor(entity.aW.b + .1),
                    z, 0), source = mixed(entity.aI, x, LightRules.sourceY(
                    entity.aW.b), z, 0);
            return color(entity.aI, Math.max(feet >> 4, source >> 4) << 4
                    | Math.max(feet & 15, source & 15));
        }
        int x = in.b(entity.aM);
        int y = in.b(entity.aN - entity.eyeHeight
                + (entity.aW.e - entity.aW.b) * .66);
        int z = in.b(entity.aO);
        return color(entity.aI, x, y, z, 0);
    }

    public static void entityColor(float red, float green, float blue, sn entity) {
        if (!enabled()) { GL11.glColor3f(red, green, blue); return; }
        // A burning entity uses packed value 0xFF, which is sky 15 and block 15.
        int color = entity.isBurning() ? color(entity.aI, 0xFF) : entityLight(entity);
        GL11.glColor3f(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F);
    }

    /**
     * When the renderer is tinted, the block's render color is multiplied by the entity's light,
     * and 65025 (255*255) scales the product back to 0..1. The block is then rendered untinted at
     * brightness 1, and the flag is restored even if rendering throws.
     */
    public static void heldBlock(cv renderer, uu block, int meta, float brightness,
            ls entity) {
        if (!enabled()) { renderer.a(block, meta, brightness); return; }
        boolean tinted = renderer.tinted;
        if (tinted) {
            int light = entityLight(entity);
            int tint = block.getRenderColor(meta);
            GL11.glColor4f(((tint >> 16) & 0xFF) * ((light >> 16) & 0xFF) / 65025.0F,
                    ((tint >> 8) & 0xFF) * ((light >> 8) & 0xFF) / 65025.0F,
                    (tint & 0xFF) * (light & 0xFF) / 65025.0F, 1.0F);
        }
        renderer.tinted = false;
        try { renderer.a(block, meta, 1.0F); }
        finally { renderer.tinted = tinted; }
    }

    public static void handColor(float red, float green, float blue, float fade,
            Minecraft minecraft) {
        if (!enabled()) { GL11.glColor4f(red, green, blue, fade); return; }
        int x = in.b(minecraft.h.aM);
        int y = in.b(minecraft.h.aN);
        int z = in.b(minecraft.h.aO);
        float vanillaLight = minecraft.f.c(x, y, z);
        int color = color(minecraft.f, x, y, z, 0);
        // Scales by the reciprocal of minecraft.f.c at the player's block; when that value is 0
        // the multiplier is 0 and the hand is drawn black.
        float inverse = vanillaLight > 0.0F ? 1.0F / vanillaLight : 0.0F;
        GL11.glColor4f(red * inverse * ((color >> 16) & 0xFF) / 255.0F,
                green * inverse * ((color >> 8) & 0xFF) / 255.0F,
                blue * inverse * (color & 0xFF) / 255.0F, fade);
    }

    /**
     * Draws a full-screen vignette quad with blend factors (ZERO, ONE_MINUS_SRC_COLOR), so the
     * framebuffer is multiplied by one minus the source color. It then restores depth testing and
     * standard alpha blending.
     */
    public static void vignette(Minecraft minecraft, int width, int height) {
        int term = entityLight(minecraft.h);
        for (int i = 0; i < 3; i++) {
            // Shifts of 16, 8 and 0 select red, green and blue. A red of 204 gives a target of
            // 0.2, and starting from 1.0 one call moves the value to 1 + (0.2 - 1) * 0.01 = 0.992.
            float target = 1.0F - ((term >> (16 - i * 8)) & 255) / 255.0F;
            VIGNETTE[i] = VIGNETTE[i] + (target - VIGNETTE[i]) * 0.01F;
        }
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glBlendFunc(GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_COLOR);
        GL11.glColor4f(VIGNETTE[0], VIGNETTE[1], VIGNETTE[2], 1.0F);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                minecraft.p.b("%blur%/misc/vignette.png"));
        nw tessellator = nw.a;
        tessellator.b();
        tessellator.a(0.0, height, -90.0, 0.0, 1.0);
        tessellator.a(width, height, -90.0, 1.0, 1.0);
        tessellator.a(width, 0.0, -90.0, 1.0, 0.0);
        tessellator.a(0.0, 0.0, -90.0, 0.0, 0.0);
        tessellator.a();
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }
}
