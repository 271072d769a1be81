package unnamed;

import veil.zone.DenseFogZone;

/**
 * Decides whether a mushroom can stay in place, with special support rules inside the dense fog zone.
 */
public final class DenseFogMushroomClient
{
	private DenseFogMushroomClient() {}

	/**
	 * Returns 1 if the mushroom can stay, 0 if not, or -1 for other blocks or a missing world.
	 */
	public static int canStay( uu blockType, fd world, int x, int y, int z )
	{
		// Only block id 39 is handled; -1 leaves the decision to the caller.
		if( blockType.bn != 39 || world == null ) return -1;
		if( y < VeilCubeClient.supportMinimumY( world )
						|| y >= VeilCubeClient.gameplayExclusiveMaximumY( world ) ) return 0;
		int below = world.a( x, y - 1, z );
		// In dimension 0 inside the zone, tested at the block centre, any registered non-solid
		// block below counts as support except ids 31, 37, 38, 39 and 78. Ids of 0 or less never
		// count.
		boolean fallbackForUnloadedSupport = world.t.g == 0
						&& DenseFogZone.contains( x + 0.5, z + 0.5 );
		return fallbackForUnloadedSupport
						? below > 0 && below != 31 && below != 37 && below != 38
						&& below != 39 && below != 78 && below < uu.m.length
						&& uu.m[below] != null
						&& !uu.m[below].bA.c() ? 1 : 0
						: blockType.canStayOn( below ) ? 1 : 0;
	}
}
