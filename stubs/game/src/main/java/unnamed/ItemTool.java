package unnamed;

/** Stand-in: a tool item of a material tier (readable name: the mod names it only so): one per stack, worn by use. */
public class ItemTool extends gm {
    public final int tier;

    public ItemTool(int id, int tier, boolean weapon) {
        super(id);
        this.tier = tier;
        bg = 1;
        e(32 << tier);
    }

    /** Strength against a block: twice the tier and one. */
    public float a(iz stack, uu block) {
        return 2.0F * (tier + 1);
    }
}
