package unnamed;

/** Stand-in: a player entity (name, inventory, the fishing bobber it owns). */
public class gs extends ls {
    public ix c = new ix();
    public String l;
    public lx D;

    /** Statistics counted. */
    public final java.util.Map<String, Integer> stats = new java.util.HashMap<String, Integer>();

    /** Adds to a statistic. */
    public void a(String stat, int amount) {
        Integer old = stats.get(stat);
        stats.put(stat, (old == null ? 0 : old) + amount);
    }

    public gs(fd world) {
        super(world);
    }
}
