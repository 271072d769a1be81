package unnamed;

/** Stand-in: the client player of a network game; bN is its connection. */
public class tk extends dc {
    public nb bN;
    /** Whether the server counts this player as a member. */
    public boolean bF;

    /** Closes the open container. */
    public void r() {
        e = d;
    }

    public tk(fd world, String name, nb connection) {
        super(world, name);
        this.bN = connection;
    }
}
