package unnamed;

/** Stand-in: a mob spawner tile entity (the mob it shows). */
public class cy extends ow {
    public String a = "Pig";

    /** Sets the mob the spawner shows. */
    public void a(String mob) { a = mob; }
}
