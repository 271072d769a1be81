/*
 * A creature type that adds nothing to its base but the world constructor.
 */
package unnamed;

public final class VeilHoundWolf extends Creature {
    public VeilHoundWolf(World world) {
        super(world);
    }
}
