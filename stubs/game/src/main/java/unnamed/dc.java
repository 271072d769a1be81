package unnamed;

/** Stand-in: the local player (movement input, open container). */
public class dc extends gs {
    public uo a = new uo();
    public dw e = new dw();

    public dc(fd world, String name) {
        super(world);
        this.l = name;
    }
}
