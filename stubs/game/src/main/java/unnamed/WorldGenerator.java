package unnamed;

import java.util.Random;

/** Stand-in: a world feature generator (readable name: the mod names it only so). */
public abstract class WorldGenerator {
    /** Places the feature at the point; false when it doesn't fit. */
    public abstract boolean generate(fd world, Random random, int x, int y, int z);
}
