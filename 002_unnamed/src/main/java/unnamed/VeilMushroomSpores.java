/*
 * Creates one im effect at a random point over a block with id 39 and hands it to minecraft.j.a.
 * The cheap id test and a one-in-two roll run before the cluster search in
 * MushroomClusterTopology.findFour. Nothing is created unless findFour returns non-null and the
 * client's f field is the same world object that was passed in.
 */
package unnamed;

import java.util.Random;

import net.minecraft.client.Minecraft;

import veil.mobs.MushroomClusterTopology;

public final class VeilMushroomSpores
{
    private VeilMushroomSpores() { }

    public static void display(fd world, int x, int y, int z, Random random)
    {
        if (world.a(x, y, z) != 39 || random.nextInt(2) != 0)
        {
            return;
        }

        // The anonymous adapter lets findFour read ids through this world's a method without
        // depending on type fd.
        if (MushroomClusterTopology.findFour(new MushroomClusterTopology.Blocks()
        {
            @Override
            public int id(int bx, int by, int bz)
            {
                return world.a(bx, by, bz);
            }
        }, x, y, z) == null)
        {
            return;
        }

        Minecraft minecraft = ModLoader.getMinecraftInstance();

        if (minecraft == null || minecraft.f != world || minecraft.j == null)
        {
            return;
        }

        // The position stays within 0.2 to 0.8 of the block horizontally and 0.18 to 0.36 above y;
        // for example, nextDouble 0.5 gives x + 0.5.
        im spore = new im(
            world,
            x + 0.2D + random.nextDouble() * 0.6D,
            y + 0.18D + random.nextDouble() * 0.18D,
            z + 0.2D + random.nextDouble() * 0.6D,
            0.38F,
            0.58F,
            0.4F,
            0.28F
        );
        // aP and aR each fall within plus or minus 0.003, while aQ lies between 0.018 and 0.030,
        // so it is never negative.
        spore.aP = (random.nextDouble() - 0.5D) * 0.006D;
        spore.aQ = 0.018D + random.nextDouble() * 0.012D;
        spore.aR = (random.nextDouble() - 0.5D) * 0.006D;
        minecraft.j.a(spore);
    }
}
