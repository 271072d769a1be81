package unnamed;

/** Stand-in: a player entity (name, inventory, the fishing bobber it owns). */
public class gs extends ls {
    public ix c = new ix();
    public String l;
    public lx D;

    public gs(fd world) {
        super(world);
    }
}
