/*
 * A creature drawn with the hound texture, with a 1.6 by 1.6 box and lifetime 2000, that may
 * despawn.
 */
package unnamed;

public final class VeilHound extends Creature {
    public VeilHound(World world) { super(world); this.texture = "/veil/mobs/hound.png"; setSize(1.6F, 1.6F); this.lifetime = 2000; }
    public String getTexture() { return "/veil/mobs/hound.png"; }
    public boolean canDespawn() { return true; }
}
