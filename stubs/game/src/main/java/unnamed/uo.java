package unnamed;

/** Stand-in: movement input: strafe a, forward b, jump d, sneak e. */
public class uo {
    public double a, b;
    public boolean d, e;
}
