package unnamed;

/** Stand-in: a mob spawner tile entity. */
public class uk extends ow {
    public String a = "Pig";
}
