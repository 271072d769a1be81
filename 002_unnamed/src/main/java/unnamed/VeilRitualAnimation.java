/*
 * Precomputes, for ritual levels 1 to 3, the breadth-first step count from the pattern centre to
 * every cell RitualPattern does not mark '.'. It also derives animation values from tick counts.
 * pulse sends a wave across 'L' cells from beyond the farthest step inwards, using those
 * distances. rise, hover, rotation, progress and flight depend only on their arguments.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Arrays;

import veil.ritual.RitualPattern;

/** Deterministic ritual animation maths. */
public final class VeilRitualAnimation
{
    /**
     * Indexed as [level - 1][z + radius][x + radius], with -1 for cells that are off the pattern
     * or unreachable.
     */
    private static final int[][][] DISTANCE = new int[3][][];
    /**
     * The greatest step count found per level; pulse uses it to size its cycle.
     */
    private static final int[] LONGEST = new int[3];

    static
    {
        // A breadth-first search over eight neighbours from (0, 0). Each cell is entered once, at
        // its fewest steps, and the centre is set to 0 even if the pattern marks it '.'.
        for (int level = 1; level <= 3; level++)
        {
            int radius = RitualPattern.radius(level);
            int side = radius * 2 + 1;
            int[][] grid = new int[side][side];
            for (int[] row : grid)
            {
                Arrays.fill(row, -1);
            }

            ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
            queue.add(new int[] { 0, 0 });
            grid[radius][radius] = 0;

            while (!queue.isEmpty())
            {
                int[] point = queue.remove();
                // Rows are z and columns are x, both shifted by radius so that -radius maps to
                // index 0.
                int distance = grid[point[1] + radius][point[0] + radius] + 1;

                for (int oz = -1; oz <= 1; oz++)
                {
                    for (int ox = -1; ox <= 1; ox++)
                    {
                        int x = point[0] + ox;
                        int z = point[1] + oz;
                        if (x < -radius || x > radius || z < -radius || z > radius
                            || grid[z + radius][x + radius] >= 0
                            || RitualPattern.at(level, x, z) == '.')
                        {
                            continue;
                        }

                        grid[z + radius][x + radius] = distance;
                        LONGEST[level - 1] = Math.max(LONGEST[level - 1], distance);
                        queue.add(new int[] { x, z });
                    }
                }
            }

            DISTANCE[level - 1] = grid;
        }
    }

    private VeilRitualAnimation()
    {
    }

    /**
     * Clamps to 0 to 1, then applies 3t² - 2t³, which has zero slope at both ends; 0.5 maps to 0.5
     * and 0.25 to 0.15625.
     */
    public static double smooth(double progress)
    {
        double clamped = Math.max(0.0D, Math.min(1.0D, progress));
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    /** Eight-way step count from the centre through the pattern; {@code -1} where unreachable or outside. */
    public static int distance(int level, int x, int z)
    {
        // Coordinates beyond the radius are rejected before the grid is indexed.
        int radius = RitualPattern.radius(level);
        return Math.abs(x) > radius || Math.abs(z) > radius
            ? -1 : DISTANCE[level - 1][z + radius][x + radius];
    }

    /**
     * A sine bob of amplitude 0.018; the per-tick factor completes one cycle every 4200 ticks, and
     * seed * 0.73 shifts the phase.
     */
    public static double hover(long worldTime, int seed)
    {
        return 0.018D * Math.sin(worldTime * 0.0014959965017094254D + seed * 0.73D);
    }

    /**
     * Wraps every 18000 ticks, giving 0 up to just under 360; for example, 9000 ticks gives 180.
     */
    public static double rotation(long worldTime)
    {
        return (worldTime % 18000L) / 50.0D;
    }

    /**
     * When formed, up to 0.42 is added, eased in over the first 65 ticks and out over the 65
     * before tick 600; at 300 ticks the result is 0.70.
     */
    public static double rise(double ageTicks, boolean formed)
    {
        return 0.28D + (formed
            ? 0.42D * smooth(ageTicks / 65.0D)
            * smooth((600.0D - ageTicks) / 65.0D) : 0.0D);
    }

    public static float pulse(int level, int x, int z, double ageTicks)
    {
        int distance = distance(level, x, z);
        if (distance < 0 || RitualPattern.at(level, x, z) != 'L')
        {
            return 0.0F;
        }

        // With LONGEST 6, the cycle is (6 + 4) * 2.7 + 18 = 45 ticks. The origin starts at 8 and
        // drops one step every 2.7 ticks, and a cell glows while it is within 1.55 steps of the
        // origin. The tail of each cycle leaves the origin too far below 0 for any cell to glow.
        double cycle = (LONGEST[level - 1] + 4) * 2.7D + 18.0D;
        double origin = LONGEST[level - 1] + 2 - (ageTicks % cycle) / 2.7D;
        return (float)(Math.max(0.0D, 1.0D - Math.abs(distance - origin) / 1.55D)
            * smooth(ageTicks / 18.0D) * smooth((600.0D - ageTicks) / 24.0D));
    }

    /**
     * A phase in [0, 1) over a 96-tick loop. lane shifts it by 11 ticks and flight by 32, so
     * flights 0, 1 and 2 of one lane sit a third of a loop apart.
     */
    public static double progress(double ageTicks, int lane, int flight)
    {
        return ((ageTicks + lane * 11 + flight * 32) % 96.0D) / 96.0D;
    }

    /** Position {x, height, z} of a point arcing from the horizontal offset (x, y) towards the centre. */
    public static double[] flight(int x, int y, double progress)
    {
        // The offset shrinks to zero as the eased p goes from 0 to 1, bent sideways by at most
        // 0.045 times the other axis. The height goes from 1.32 through 1.99 at p = 0.5 and ends
        // at 1.70.
        double p = smooth(progress);
        double wave = Math.sin(Math.PI * p);
        double bend = 0.045D * wave;
        return new double[]
        {
            x * (1.0D - p) - y * bend,
            1.32D + 0.38D * p + 0.48D * wave,
            y * (1.0D - p) + x * bend
        };
    }
}
