/*
 * Places fire on the neighbouring block that the clicked side faces, but only where world.a
 * reports 0 there, and then wears the item by one and returns true. When the survival client is
 * active and the clicked block is 97 or 50, the use is accepted with no fire and no wear.
 */
package unnamed;

public class IgniterBlock extends gm {
	public IgniterBlock(int id) {
		super(id);
		bg = 1;
		e(64);
	}

	@Override
	public boolean tryIgnite(iz item, gs player, fd world, int x, int y, int z, int side) {
        // On the survival client, use on these blocks is accepted without igniting or wearing the item.
        if (VeilSurvivalClient.active()) {
            int source = world.a(x, y, z);
            if (source == 97 || source == 50) {
                return true;
            }
        }
        // Sides 0 to 5 step the target one block along -y, +y, -z, +z, -x and +x; for example,
        // side 3 at z=10 targets z=11, and any other side keeps the clicked position.
        if (side == 0) {
            --y;
        }

        if (side == 1) {
            ++y;
        }

        if (side == 2) {
            --z;
        }

        if (side == 3) {
            ++z;
        }

        if (side == 4) {
            --x;
        }

        if (side == 5) {
            ++x;
        }

        if (world.a(x, y, z) == 0) {
            // The nextFloat value is below 1, so the pitch lies from 0.8 up to just under 1.2.
            world.a((double)x + 0.5D, (double)y + 0.5D, (double)z + 0.5D, "fire.ignite", 1.0F, itemRand.nextFloat() * 0.4F + 0.8F);
            world.setBlockAndUpdate(x, y, z, uu.fire.bn);
        }

        // Wear applies even when no fire was placed, because the empty check above only guards the
        // sound and the block change.
        item.damageItem(1, player);
        return true;
    }
}
